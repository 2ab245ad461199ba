package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void midletStartsWithTheCanvasCurrent() throws Exception {
        GameCanvas2 canvas = Emulator.start();
        assertNotNull("GameMidlet's canvas is current", canvas);
        assertTrue(canvas.running);
    }
}
