/*
 * Encrypts a text string with AES in CBC mode under a caller-supplied key and IV. It pads the
 * UTF-8 bytes itself to whole 16-byte blocks and returns the ciphertext as single-line Base64,
 * reporting failures as GeneralSecurityException.
 */
package app.api;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesEncrypter {

	public static String encrypt(String key, byte[] iv, String data) throws GeneralSecurityException {
		try {
			byte[] dataBytes = data.getBytes("UTF-8");
			// The key string's bytes are used directly as the AES key, so they must come to 16, 24
			// or 32 bytes or cipher initialisation fails.
			byte[] keyBytes = key.getBytes();
			
            byte[] padded = null;
			
            boolean needPad = true;
            
            // Data is padded to the AES block size with 0x0C bytes, since the cipher uses NoPadding
            int padding = (16 - dataBytes.length % 16) % 16;
            // The outer modulo turns an exact block multiple into zero: 20 bytes gives 12 padding
            // bytes and 32 in total, while 32 bytes gives 16 % 16 = 0 and no padding.
            if (padding == 0) {
            	needPad = false;
            }
            
            if (needPad) {                        
            	byte[] padding_bytes  = new byte[padding];            	
            	padded = new byte[dataBytes.length + padding];            	

            	for (int i = 0; i < padding; ++i) {
            		padding_bytes[i] = 0x0C;
            	}
            	System.arraycopy(dataBytes, 0, padded, 0, dataBytes.length);
            	System.arraycopy(padding_bytes, 0, padded, dataBytes.length, padding);
            } else {
                padded = dataBytes;
            }
            
			SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));

			byte[] result = cipher.doFinal(padded);
			byte[] base64 = Base64.encode(result, Base64.NO_WRAP);

			return new  String(base64);
		} catch (UnsupportedEncodingException e) {
			throw new GeneralSecurityException(e);
		} catch (Exception e) {
			// This broader catch also wraps runtime failures such as a null argument, so callers
			// see GeneralSecurityException for those too.
			throw new GeneralSecurityException(e);
		}
	}
}
