package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the game's resources from the MIDlet's jar.
 */
public class Terrain {

    public static final DataInputStream openResource(String path) throws IOException {
        InputStream in = Terrain.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException(path);
        }
        return new DataInputStream(in);
    }

    /**
     * Opens the palette numbered index, stored as "/" + name + index + ".pal": the PLTE bytes of
     * an image, without the chunk header.
     */
    public static final DataInputStream openPalette(String name, int index) throws IOException {
        return openResource("/" + name + index + ".pal");
    }

    public static final byte[] readResource(String path) throws IOException {
        DataInputStream in = openResource(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            for (int n; (n = in.read(chunk)) > 0;) {
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    public static final Image loadImageResource(String path) throws IOException {
        return Image.createImage(path);
    }

    /**
     * Reads count shorts into table from offset on, step entries apart.
     */
    public static final void readShortTable(short[] table, int offset, int count, int step, DataInputStream in)
            throws IOException {
        for (int i = 0; i < count; i++) {
            table[offset + i * step] = in.readShort();
        }
    }
}
