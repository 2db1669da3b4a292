/*
 * Static helpers: a float power by repeated multiplication, a bounded random int, and two readers
 * that turn a count-prefixed binary stream into short arrays, skipping a leading int in each
 * record.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

public final class DataUtils {
    /**
     * Exponent 0 gives 1; otherwise the value is multiplied in exponent - 1 times, e.g. pow(2, 3):
     * 2 → 4 → 8.
     */
    public static float pow(float value, int exponent) {
        float base = value;
        if (exponent == 0) {
            return 1.0F;
        }

        for (int i = 1; i < exponent; ++i) {
            value *= base;
        }

        return value;
    }

    public static int randomInt(int min, int max) {
        // The unsigned shift clears the sign bit so the remainder is non-negative, giving a result
        // in [min, max), e.g. min 5 and max 8 give 5, 6 or 7; max equal to min divides by zero.
        return (new Random().nextInt() >>> 1) % (max - min) + min;
    }

    public static final short[][][] readShortCube(DataInputStream stream) throws IOException {
        // Stream layout: an outer count, then for each group an inner count followed by records of
        // one int and four shorts.
        short[][][] cube = new short[stream.readInt()][][];
        if (cube.length > 0) {
            for (int i = 0; i < cube.length; ++i) {
                cube[i] = new short[stream.readInt()][4];

                for (int j = 0; j < cube[i].length; ++j) {
                    // each record starts with an int that is skipped
                    stream.readInt();

                    for (int k = 0; k < cube[i][j].length; ++k) {
                        cube[i][j][k] = stream.readShort();
                    }
                }
            }

            return cube;
        } else {
            return cube;
        }
    }

    public static final short[][] readShortMatrix(DataInputStream stream) throws IOException {
        // Stream layout: a row count, then for each row one int and five shorts.
        short[][] matrix = new short[stream.readInt()][5];
        if (matrix.length > 0) {
            for (int i = 0; i < matrix.length; ++i) {
                // each row starts with an int that is skipped
                stream.readInt();

                for (int j = 0; j < matrix[i].length; ++j) {
                    matrix[i][j] = stream.readShort();
                }
            }

            return matrix;
        } else {
            return matrix;
        }
    }
}
