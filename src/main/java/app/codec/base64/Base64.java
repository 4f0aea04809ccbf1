/*
 * Encodes a byte array to Base64 through the shared stream encoder into an in-memory buffer, and
 * returns the buffered bytes. A null input fails with a NullPointerException on its length.
 */
package app.codec.base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Base64 {
    private static final StreamEncoder ENCODER = new Base64StreamEncoder();

    /**
     * Buffer pre-sized to the padded length, e.g. 5 bytes gives ((5+2)/3)*4 = 8. IOException is
     * rethrown unchecked.
     */
    public static byte[] encode(byte[] inBytes)  {
        byte[] out = null;
        ByteArrayOutputStream bout = null;
        int size;
        try {
            size = ((inBytes.length + 2) / 3) * 4;
            bout = new ByteArrayOutputStream(size);
            // Encodes the whole array, from offset 0 through its full length, straight into the
            // buffer; an IOException from the encoder leaves out unset and goes to the catch
            // below.
            ENCODER.encode(inBytes, 0, inBytes.length, bout);
            out = bout.toByteArray();

        } catch (IOException e) {
            throw new RuntimeException("exception encoding base64 string: " + e);
        }
        return out;


        }
}
