package org.fenronex;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

// SEED (RFC 4269) in CBC mode with PKCS#7 padding, handed on to BouncyCastle
public class SEED {

	private PaddedBufferedBlockCipher cipher;

	// mode 1 encrypts, 0 decrypts; returns 1, or -1 on failure
	public int init(int mode, byte[] key, byte[] iv) {
		try {
			cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SEEDEngine()), new PKCS7Padding());
			cipher.init(mode == 1, new ParametersWithIV(new KeyParameter(key), iv));
			return 1;
		} catch (IllegalArgumentException e) {
			return -1;
		}
	}

	public int getOutputSize(int len) {
		return cipher.getOutputSize(len);
	}

	// returns the number of bytes written to out, or -1
	public int process(byte[] in, int inLen, byte[] out, int outOff) {
		try {
			return cipher.processBytes(in, 0, inLen, out, outOff);
		} catch (RuntimeException e) {
			return -1;
		}
	}

	// writes the last block; returns the number of bytes written to out, or -1
	public int close(byte[] out, int outOff) {
		try {
			return cipher.doFinal(out, outOff);
		} catch (InvalidCipherTextException | RuntimeException e) {
			return -1;
		}
	}
}
