package unnamed;

/**
 * The MIDlet: shows the game's canvas, which AppMidlet drives through the MIDlet life cycle.
 */
public final class GameMidlet extends AppMidlet {

    public GameMidlet() {
        super(new GameCanvas2());
    }
}
