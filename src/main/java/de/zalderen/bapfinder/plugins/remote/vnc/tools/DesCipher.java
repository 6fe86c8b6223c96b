package de.zalderen.bapfinder.plugins.remote.vnc.tools;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES on single 8 byte blocks as VNC authentication uses it: the bits of each key byte are
 * mirrored before the key is used.
 */
public class DesCipher {
	private final SecretKeySpec key;

	/**
	 * @param key 8 bytes
	 */
	public DesCipher(byte[] key) {
		byte[] mirrored = new byte[8];
		for (int i = 0; i < 8; i++) {
			mirrored[i] = (byte) (Integer.reverse(key[i] & 0xff) >>> 24);
		}
		this.key = new SecretKeySpec(mirrored, "DES");
	}

	/**
	 * Encrypts the 8 bytes at inOffset into out at outOffset; in and out may be the same array.
	 */
	public void encrypt(byte[] in, int inOffset, byte[] out, int outOffset) {
		crypt(Cipher.ENCRYPT_MODE, in, inOffset, out, outOffset);
	}

	/**
	 * Decrypts the 8 bytes at inOffset into out at outOffset; in and out may be the same array.
	 */
	public void decrypt(byte[] in, int inOffset, byte[] out, int outOffset) {
		crypt(Cipher.DECRYPT_MODE, in, inOffset, out, outOffset);
	}

	private void crypt(int mode, byte[] in, int inOffset, byte[] out, int outOffset) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
			cipher.init(mode, this.key);
			cipher.doFinal(in, inOffset, 8, out, outOffset);
		} catch (GeneralSecurityException e) {
			// Every Java runtime provides DES/ECB/NoPadding.
			throw new IllegalStateException(e);
		}
	}
}
