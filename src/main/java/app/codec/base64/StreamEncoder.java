/*
 * Encodes a slice of a byte array onto an OutputStream, returning a count.
 */
package app.codec.base64;

import java.io.IOException;
import java.io.OutputStream;

public interface StreamEncoder {
    int encode(byte[] data, int off, int length, OutputStream out) throws IOException;

}
