/*
 * Converts bytes into Base64 text written straight to an OutputStream. Each full group of three
 * input bytes becomes four characters from ALPHABET, and a trailing one or two bytes become four
 * characters padded with PAD. The constructor fills decodeTable from ALPHABET, so ALPHABET must
 * already be set when initDecodeTable runs.
 */
package app.codec.base64;

import java.io.IOException;
import java.io.OutputStream;

public class Base64StreamEncoder implements StreamEncoder {
    protected final byte[] ALPHABET = {
            (byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D', (byte) 'E',
            (byte) 'F', (byte) 'G', (byte) 'H', (byte) 'I', (byte) 'J',
            (byte) 'K', (byte) 'L', (byte) 'M', (byte) 'N', (byte) 'O',
            (byte) 'P', (byte) 'Q', (byte) 'R', (byte) 'S', (byte) 'T',
            (byte) 'U', (byte) 'V', (byte) 'W', (byte) 'X', (byte) 'Y',
            (byte) 'Z',
            (byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd', (byte) 'e',
            (byte) 'f', (byte) 'g', (byte) 'h', (byte) 'i', (byte) 'j',
            (byte) 'k', (byte) 'l', (byte) 'm', (byte) 'n', (byte) 'o',
            (byte) 'p', (byte) 'q', (byte) 'r', (byte) 's', (byte) 't',
            (byte) 'u', (byte) 'v', (byte) 'w', (byte) 'x', (byte) 'y',
            (byte) 'z',
            (byte) '0', (byte) '1', (byte) '2', (byte) '3', (byte) '4',
            (byte) '5', (byte) '6', (byte) '7', (byte) '8', (byte) '9',
            (byte) '+', (byte) '/'
    };

    protected byte PAD = (byte) '=';

    /**
     * Indexed by character code; entries for bytes not in ALPHABET stay zero.
     */
    protected final byte[] decodeTable = new byte[128];

    public Base64StreamEncoder() {
        initDecodeTable();
    }

    protected void initDecodeTable() {
        for (int i = 0; i < ALPHABET.length; i++) {
            decodeTable[ALPHABET[i]] = (byte) i;
        }
    }

    @Override
    public int encode(byte[] in, int inOff, int inLen, OutputStream out) throws IOException {
        // Splits the input into whole triples plus a tail of 0 to 2 bytes; for example, inLen 5
        // gives dataLength 3 and modulus 2.
        int modulus = inLen % 3;
        int dataLength = inLen - modulus;
        int a1, a2, a3;

        for (int i = inOff; i < inOff + dataLength; i += 3) {
            // Masking with 0xff undoes sign extension, so bytes above 127 shift as values 128 to
            // 255.
            a1 = in[i] & 0xff;
            a2 = in[i + 1] & 0xff;
            a3 = in[i + 2] & 0xff;
            out.write(ALPHABET[(a1 >>> 2) & 0x3f]);
            // Example: bytes 0x4D 0x61 0x6E give indices 19, 22, 5 and 46, written as "TWFu".
            out.write(ALPHABET[((a1 << 4) | (a2 >>> 4)) & 0x3f]);
            out.write(ALPHABET[((a2 << 2) | (a3 >>> 6)) & 0x3f]);
            out.write(ALPHABET[a3 & 0x3f]);
        }

        switch (modulus) {
            case 1:
                a1 = in[inOff + dataLength] & 0xff;
                out.write(ALPHABET[(a1 >>> 2) & 0x3f]);
                // A single leftover byte fills six bits plus two, so the second character carries
                // its low two bits shifted up, followed by two pads.
                out.write(ALPHABET[(a1 << 4) & 0x3f]);
                out.write(PAD);
                out.write(PAD);
                break;
            case 2:
                a1 = in[inOff + dataLength] & 0xff;
                a2 = in[inOff + dataLength + 1] & 0xff;
                out.write(ALPHABET[(a1 >>> 2) & 0x3f]);
                out.write(ALPHABET[((a1 << 4) | (a2 >>> 4)) & 0x3f]);
                out.write(ALPHABET[(a2 << 2) & 0x3f]);
                out.write(PAD);
                break;
        }
        // Returns the number of characters written; for example, inLen 5 gives 4 + 4 = 8.
        return (dataLength / 3) * 4 + (modulus == 0 ? 0 : 4);
    }

}
