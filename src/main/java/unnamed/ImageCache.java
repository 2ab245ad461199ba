package unnamed;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class ImageCache extends Terrain {
    public static final short[] imageWidths = new short[57 * 2];

    public static final Image[] images = new Image[57 * 2];

    public static final int[] primes = new int[] {
        2, 3, 5, 7, 11, 13
    };

    private static Random random = new Random(System.currentTimeMillis());

    public static final byte[] imageNames = new byte[57];

    private static int paletteOffset = -1;

    public static final byte[] paletteIndices = new byte[57];

    private static short[] sinTable;

    // The count, 91, then round(256 * sin) for 0 to 90 degrees
    private static final String SINES = "\u005b\u0000\u0004\u0009\r\u0012\u0016\u001b\u001f\u0024\u0028\u002c"
        + "\u0031\u0035\u003a\u003e\u0042\u0047\u004b\u004f\u0053\u0058\\\u0060"
        + "\u0064\u0068\u006c\u0070\u0074\u0078\u007c\u0080\u0084\u0088\u008b\u008f"
        + "\u0093\u0096\u009a\u009e\u00a1\u00a5\u00a8\u00ab\u00af\u00b2\u00b5\u00b8"
        + "\u00bb\u00be\u00c1\u00c4\u00c7\u00ca\u00cc\u00cf\u00d2\u00d4\u00d7\u00d9"
        + "\u00db\u00de\u00e0\u00e2\u00e4\u00e6\u00e8\u00ea\u00ec\u00ed\u00ef\u00f1"
        + "\u00f2\u00f3\u00f5\u00f6\u00f7\u00f8\u00f9\u00fa\u00fb\u00fc\u00fd\u00fe"
        + "\u00fe\u00ff\u00ff\u00ff\u0100\u0100\u0100\u0100";

    // The sine table is packed into a string: the first char holds the entry count
    static {
        final char count = SINES
            .charAt(0);
        final short[] table = new short[count];
        int src = 1;
        int index = 0;
        while (index < count) {
            table[index] = (short)SINES
                .charAt(src);
            index++;
            src++;
        }
        sinTable = table;
    }

    public static final byte[] flipped = new byte[57];

    private static int idatOffset = -1;

    private static int imageWidth;

    private static byte[] buffer;

    private static int imageHeight;

    private static int bufferLength;

    private static int[] crcTable;

    public static final byte[] refCounts = new byte[57];

    // Fixed-point intersection of two segments; null when they do not cross
    public static final int[] segmentIntersect(int fromX, int fromY,
        final int toX, final int toY, final int otherX, final int otherY,
        int altX, int altY) {
        int[] res = new int[2];
        final long y2 = altY - otherY;
        res[0] = res[1] = 0;
        final long x3 = otherX - fromX;
        final long x2 = altX - otherX;
        final long y = toY - fromY;
        final long x = toX - fromX;
        long denom = (x2 * y >> 8) - (x * y2 >> 8);
        final long y3 = otherY - fromY;
        long u = (y3 * x >> 8) - (y * x3 >> 8);
        long t = (x2 * y3 >> 8) - (y2 * x3 >> 8);
        if (denom >= 0) {
            if (denom == 0) {
                if ((t != 0) || (u != 0)) {
                    return null;
                }
                int minFromX;
                if (x < 0) {
                    minFromX = toX;
                } else {
                    minFromX = fromX;
                    fromX = toX;
                }
                int maxFromY;
                if (y >= 0) {
                    maxFromY = toY;
                } else {
                    maxFromY = fromY;
                    fromY = toY;
                }
                int maxOtherX;
                if (x2 < 0) {
                    maxOtherX = otherX;
                } else {
                    maxOtherX = altX;
                    altX = otherX;
                }
                int maxOtherY;
                if (y2 < 0) {
                    maxOtherY = otherY;
                } else {
                    maxOtherY = altY;
                    altY = otherY;
                }
                if (((fromX < altX) || (maxOtherX < minFromX))
                    && ((maxFromY < altY) || (maxOtherY < fromY))) {
                    return null;
                }
                fromX = minFromX;
            }
        } else {
            u = -u;
            denom = -denom;
            t = -t;
        }
        if ((t > 0) && (t < denom) && (u > 0) && (u < denom)) {
            res[0] = fromX + (int)(x * t / denom);
            res[1] = fromY + (int)(y * t / denom);
            return res;
        }
        return null;
    }

    public static final int clamp(final int value, final int min, final int max) {
        if (value < min) {
            return min;
        } else if (value > max) {
            return max;
        } else {
            return value;
        }
    }

    public static final int cos(final int degrees) {
        int angle = degrees - 90;
        while (angle < 0) {
            angle += 360;
        }
        angle %= 360;
        if ((angle >= 0) && (angle < 90)) {
            return sinTable[angle];
        } else if ((angle >= 90) && (angle < 180)) {
            return sinTable[180 - angle];
        } else if ((angle >= 180) && (angle < 270)) {
            return -sinTable[angle - 180];
        } else {
            return -sinTable[360 - angle];
        }
    }

    private static void writeInt(final int value, final byte[] dest,
        final int index) {
        dest[index] = (byte)(value >>> 24);
        dest[index + 1] = (byte)(value >>> 16);
        dest[index + 2] = (byte)(value >>> 8);
        dest[index + 3] = (byte)value;
    }

    public static final int approxDistance(int inX, int inY) {
        int small;
        int large;
        if (inX < 0) {
            inX = -inX;
        }
        if (inY < 0) {
            inY = -inY;
        }
        if (inX >= inY) {
            small = inY;
        } else {
            small = inX;
        }
        if (inX < inY) {
            large = inY;
        } else {
            large = inX;
        }
        return (246 * large + 102 * small) >> 8;
    }

    public static final boolean rectsOverlap(final int x1, final int y1,
        final int x1Width, final int y1Height, final int x2, final int y2,
        final int x2Width, final int y2Height) {
        return ((x1 + x1Width >= x2) && (x1 <= x2 + x2Width)
            && (y1 + y1Height >= y2) && (y1 <= y2 + y2Height));
    }

    private static final int atanApprox(final int slope) {
        if (slope >> 8 <= 0 ? -slope > 1 : slope > 1) {
            return 23040 - slope * 14668
                / ((slope * slope >> 8) + 72) >> 8;
        } else {
            return ((slope * 14668) >> 8)
                / (256 + (72 * (slope * slope >> 8) >> 8));
        }
    }

    public static final int sin(final int angle) {
        int theta = angle;
        while (theta < 0) {
            theta += 360;
        }
        theta %= 360;
        if ((theta >= 0) && (theta < 90)) {
            return sinTable[theta];
        } else if ((theta >= 90) && (theta < 180)) {
            return sinTable[180 - theta];
        } else if ((theta >= 180) && (theta < 270)) {
            return -sinTable[theta - 180];
        } else {
            return -sinTable[360 - theta];
        }
    }

    public static final int atan2(int x, int y) {
        return ((x == 0) && (y == 0)) ? 0 : ((x != 0)
            ? ((y == 0) ? ((x > 0) ? 90 : 270)
                : ((y < 0) && (x < 0))
                ? (90 + 90
                    + atanApprox((-x << 8) / (-y)))
                : ((x > 0) && (y < 0))
                ? (90 + 90
                    - atanApprox((x << 8) / (-y)))
                : ((x < 0) && (y > 0))
                ? (90 * 4
                    - atanApprox((-x << 8) / y))
                : atanApprox((x << 8) / y))
            : ((y <= 0) ? (90 * 2) : 0));
    }

    public static final void loadTables() {
        try {
            final DataInputStream in = Terrain.openResource("/image.bin");
            in.readFully(imageNames, 0, 57);
            in.readFully(paletteIndices, 0, 57);
            in.readFully(flipped, 0, 57);
            Terrain.readShortTable(imageWidths, 0, 57, 1,
                in);
            in.close();
        } catch (Exception ex) {
        }
        System.gc();
    }

    private static void loadImage(final int i) {
        try {
            images[i] = Terrain.loadImageResource("/" + imageNames[i] + ".png");
            imageWidths[i] = (short)images[i].getWidth();
        } catch (Exception ex) {
        }
    }

    // Angle in 256ths of a full turn
    public static final int angleOf(final int inX, final int inY) {
        if (inX == 0 && inY == 0) {
            return 0;
        } else if (inX != 0) {
            if (inY == 0) {
                return (inX > 0) ? 192 : 64;
            } else {
                final int x = abs((inX << 8) / inY);
                final int x2 = x * x >> 8;
                final int angle = (abs(x) <= 256
                    ? x * 10433 / (256 + (72 * x2 >> 8))
                    : 16383 - x * 10433 / (x2 + 72)) >> 8;
                if (inX > 0 && inY > 0) {
                    return 192 + (64 - angle);
                }
                if (inX > 0 && inY < 0) {
                    return 128 + angle;
                }
                if (inX < 0 && inY < 0) {
                    return 64 + (64 - angle);
                }
                return angle;
            }
        } else {
            return (inY > 0) ? 0 : 128;
        }
    }

    public static final int randomInt(final int bound) {
        if (bound == 0) {
            return 0;
        } else {
            final int n = abs(random.nextInt()) % bound;
            return (bound < 0) ? (-n) : ((bound == 0) ? 0 : n);
        }
    }

    public static final int randomRange(final int from, final int to) {
        return randomInt(to - from) + from;
    }

    private static int readInt(final byte[] data, final int off) {
        return ((data[off] << 8 | data[off + 1] & 0xFF) << 8
            | data[off + 2] & 0xFF) << 8 | data[off + 3] & 0xFF;
    }

    public static final Image release(final Image image) {
        if (image != null) {
            for (int n = 0; n < 57; ++n) {
                if (ImageCache.images[n] == image) {
                    --refCounts[n];
                    break;
                }
            }
        }
        return null;
    }

    public static final int abs(final int a) {
        return (a < 0) ? (-a) : a;
    }

    public static final void releaseUnused() {
        for (int i = 0; i < 57; ++i) {
            if (refCounts[i] <= 0) {
                images[i] = null;
                images[i + 57] = null;
            }
        }
        System.gc();
    }

    public static final Image getImage(final int imageIndex) {
        if (images[imageIndex] == null) {
            final boolean imageFlipped = flipped[imageIndex] != 0;
            if (!imageFlipped && paletteIndices[imageIndex] == -1) {
                loadImage(imageIndex);
            } else {
                crcTable = new int[256];
                buffer = new byte[65536];
                for (int n = 0; n < crcTable.length; ++n) {
                    int crc = n;
                    for (int j = 0; j < 8; ++j) {
                        if ((crc & 0x1) == 0x0) {
                            crc >>>= 1;
                        } else {
                            crc = (0xEDB88320 ^ crc >>> 1);
                        }
                    }
                    crcTable[n] = crc;
                }
                decodePng(imageIndex, imageFlipped, paletteIndices[imageIndex]);
                if (imageFlipped) {
                    if (paletteIndices[imageIndex] != -1) {
                        decodePng(imageIndex, false, paletteIndices[imageIndex]);
                    } else {
                        loadImage(imageIndex);
                    }
                }
                buffer = null;
                crcTable = null;
            }
        }
        ++refCounts[imageIndex];
        System.gc();
        return images[imageIndex];
    }

    private static void decodePng(int imageIndex, final boolean flip, final int paletteIndex) {
        try {
            boolean blank = false;
            final DataInputStream in = Terrain.openResource("/"
                + imageNames[imageIndex] + ".png");
            try {
                final byte[] signature = new byte[8];
                final byte[] chunkType = new byte[4];
                idatOffset = -1;
                paletteOffset = -1;
                bufferLength = 0;
                int read;
                do {
                    read = in.read(buffer, bufferLength,
                        buffer.length - bufferLength);
                    if (read <= 0) {
                        break;
                    }
                    bufferLength += read;
                } while (true);
                in.close();
                System
                    .arraycopy(buffer, 0, signature, 0, signature.length);
                // Walk the chunks after the PNG signature up to IEND
                int offset = signature.length;
                do {
                    final int off = offset + 8;
                    final int length = readInt(buffer, offset);
                    System
                        .arraycopy(buffer, offset + 4, chunkType, 0, 4);
                    if (chunkType[0] == 73 && chunkType[1] == 72) {
                        ImageCache.imageWidth = readInt(buffer, off);
                        ImageCache.imageHeight = readInt(buffer,
                            off + 4);
                    } else if (chunkType[0] == 73 && chunkType[1] == 68
                        && chunkType[2] == 65 && chunkType[3] == 84) {
                        if (ImageCache.idatOffset == -1) {
                            ImageCache.idatOffset = off - 8;
                        }
                    } else if (chunkType[0] == 80 && chunkType[1] == 76
                        && chunkType[2] == 84 && chunkType[3] == 69
                        && ImageCache.paletteOffset == -1) {
                        ImageCache.paletteOffset = off - 8;
                    }
                    offset = off + length + 4;
                } while (chunkType[0] != 73 || chunkType[1] != 69);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (flip) {
                // Mirror every row inside the stored deflate blocks of IDAT,
                // then rewrite the zlib Adler-32 and the chunk CRC
                int pos = 1;
                int sumB = 0;
                int sumA = 1;
                int blockStart = 0;
                int blockLength = 0;
                int row = 0;
                int blockData = idatOffset + 10;
                while (row < imageHeight) {
                    if (pos >= blockStart + blockLength) {
                        blockStart += blockLength;
                        blockData += blockLength + 5;
                        blockLength = (buffer[blockData - 3] & 0xFF) << 8
                            | buffer[blockData - 4] & 0xFF;
                    }
                    int right = pos + (imageWidth - 1);
                    int rowSumB = sumB + sumA;
                    for (int left = pos; left < right; left++, right--) {
                        final int leftAt = blockData + (left - blockStart)
                            + (left < blockLength + blockStart ? 0 : 5);
                        final int rightAt = blockData + (right - blockStart)
                            + (right < blockLength + blockStart ? 0 : 5);
                        final byte swap = buffer[leftAt];
                        buffer[leftAt] = buffer[rightAt];
                        buffer[rightAt] = swap;
                        sumA += buffer[leftAt] & 0xFF;
                        rowSumB += sumA;
                    }
                    int col = imageWidth >> 1;
                    while (col < imageWidth) {
                        final int at = blockData + (pos + col - blockStart)
                            + (pos + col >= blockLength + blockStart ? 5 : 0);
                        sumA += buffer[at] & 0xFF;
                        col++;
                        rowSumB += sumA;
                    }
                    row++;
                    sumB = (rowSumB & 0xFFFF) + (rowSumB >>> 16) * 15;
                    sumA = (sumA & 0xFFFF) + (sumA >>> 16) * 15;
                    pos += imageWidth + 1;
                }
                final int idat = idatOffset;
                final int chunkLength = readInt(buffer, idat);
                final int chunkData = idat + 8;
                if (sumA >= 65521) {
                    sumA -= 65521;
                }
                int adlerB = (sumB & 0xFFFF) + (sumB >>> 16) * 15;
                if (adlerB >= 65521) {
                    adlerB -= 65521;
                }
                writeInt(adlerB << 16 | sumA, buffer,
                    chunkData + chunkLength - 4);
                writeInt(crc32(buffer, chunkData - 4, chunkLength + 4),
                    buffer, chunkData + chunkLength);
                imageIndex += 57;
            }
            if (paletteIndex != -1) {
                final DataInputStream paletteIn = Terrain.openPalette(
                    "", paletteIndex);
                try {
                    final int paletteData = paletteOffset + 8;
                    final int paletteLength = readInt(buffer,
                        paletteOffset);
                    paletteIn.readFully(buffer, paletteData, paletteLength);
                    paletteIn.close();
                    writeInt(crc32(buffer, paletteData - 4,
                        paletteLength + 4), buffer, paletteData
                            + paletteLength);
                } catch (Exception ex4) {
                }
            }
            try {
                if (imageIndex == 58 || imageIndex == 63 || imageIndex == 64
                    || imageIndex == 65 || imageIndex == 59 || imageIndex == 67
                    || imageIndex == 68 || imageIndex == 69 || imageIndex == 71
                    || imageIndex == 72 || imageIndex == 73 || imageIndex == 75
                    || imageIndex == 76 || imageIndex == 77 || imageIndex == 60
                    || imageIndex == 74 || imageIndex == 61 || imageIndex == 66
                    || imageIndex == 70 || imageIndex == 78 || imageIndex == 82
                    || imageIndex == 83 || imageIndex == 84 || imageIndex == 85
                    || imageIndex == 80) {
                    blank = true;
                }
                if (blank) {
                    ImageCache.images[imageIndex] = Image.createImage(
                        1, 1);
                } else {
                    ImageCache.images[imageIndex] = Image.createImage(
                        buffer, 0, bufferLength);
                }
            } catch (Exception ex5) {
                final StringBuffer sb = new StringBuffer();
                sb.append("Trouble creating flipped/paletted image: ")
                    .append(imageIndex)
                    .append(" ")
                    .append(imageNames[imageIndex])
                    .append(" -- ")
                    .append(ex5.toString());
            }
            imageWidths[imageIndex] = (short)images[imageIndex]
                .getWidth();
            return;
        } catch (Exception ex) {
        }
    }

    private static int crc32(final byte[] array, final int offset, final int length) {
        int crc = -1;
        for (int i = offset; i < offset + length; ++i) {
            crc = (crcTable[(crc ^ array[i]) & 0xFF] ^ crc >>> 8);
        }
        return crc ^ -1;
    }
}
