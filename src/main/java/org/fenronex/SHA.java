package org.fenronex;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

// SHA-256, handed on to the JDK's MessageDigest
public class SHA {

	private MessageDigest md;

	public SHA() {
		try {
			md = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public void init() {
		md.reset();
	}

	public void update(byte[] m, int len) {
		md.update(m, 0, len);
	}

	// writes the 32-byte digest to out
	public void doFinal(byte[] out) {
		System.arraycopy(md.digest(), 0, out, 0, 32);
	}
}
