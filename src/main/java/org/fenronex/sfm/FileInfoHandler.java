/*
 * Derives a 16-byte key and 16-byte IV from a password and a random 20-byte salt by repeated SHA
 * hashing, and builds the 47-byte file header that stores the IV and salt with an 8-byte XOR
 * check. Callers run genParam first and then pass its IV and salt to makeHDR; the viewer rebuilds
 * a header from a file's own bytes and compares it to spot encrypted files.
 */
package org.fenronex.sfm;

import java.security.SecureRandom;

import org.fenronex.SHA;

public class FileInfoHandler
{
	/**
	 * 1 length byte + 1 IV-length byte + 16 IV + 1 salt-length byte + 20 salt + 8 padding = 47.
	 */
	public final static int	HDR_LEN		= 47;
	public final static int	HDR_PAD_LEN	= 8;

	public final static int	ITERATION	= 1024;

	private SHA				sha256		= null;

	public FileInfoHandler() {
		sha256 = new SHA();
	}

	// Header layout: [total length][iv length][iv][salt length][salt][8-byte XOR padding]
	public byte[] makeHDR(byte[] iv, int ivlen, byte[] salt, int saltlen) {
		byte[] generatedHeader = new byte[HDR_LEN];
		generatedHeader[1] = (byte) ivlen;
		System.arraycopy(iv, 0, generatedHeader, 2, ivlen);
		generatedHeader[2 + ivlen] = (byte) saltlen;
		System.arraycopy(salt, 0, generatedHeader, 2 + ivlen + 1, saltlen);
		// Byte 0 counts everything after itself: 8 + 2 + 16 + 20 = 46, so the padding goes at 46 -
		// 8 + 1 = 39 and fills the array to its end.
		generatedHeader[0] = (byte) (HDR_PAD_LEN + 2 + ivlen + saltlen);
		byte[] buf_for_padding = makePadding(generatedHeader);
		System.arraycopy(buf_for_padding, 0, generatedHeader, generatedHeader[0] - HDR_PAD_LEN + 1, buf_for_padding.length);
		return generatedHeader;
	}

	public byte[] makePadding(byte[] hdr_info) {
		int i;
		int j;
		int len = hdr_info[0];
		// With len 46, four full 8-byte groups fold bytes 1-32, then 46 % 8 = 6 bytes fold 33-38;
		// the padding slot must still be zero when this runs.
		int loop = len / 8 - 1;
		byte[] buf_for_padding = new byte[8];

		for (i = 0; i < loop; i++) {
			buf_for_padding[0] ^= hdr_info[i * 8 + 1];
			buf_for_padding[1] ^= hdr_info[i * 8 + 2];
			buf_for_padding[2] ^= hdr_info[i * 8 + 3];
			buf_for_padding[3] ^= hdr_info[i * 8 + 4];
			buf_for_padding[4] ^= hdr_info[i * 8 + 5];
			buf_for_padding[5] ^= hdr_info[i * 8 + 6];
			buf_for_padding[6] ^= hdr_info[i * 8 + 7];
			buf_for_padding[7] ^= hdr_info[i * 8 + 8];
		}
		j = loop * 8;
		loop = len % 8;
		for (i = 0; i < loop; i++)
			buf_for_padding[i] ^= hdr_info[i + j + 1];

		return buf_for_padding;
	}

	public void genParam(byte[] pw, byte[] key, byte[] iv, byte[] salt) throws Exception
	{
		if (key.length != 16 || iv.length != 16 || salt.length != 20)
			throw new Exception("입력받은 길이가 잘못되었음");

		SecureRandom rand = new SecureRandom();
		rand.nextBytes(salt);

		byte[] m = new byte[pw.length + salt.length];
		byte[] md = new byte[32];

		System.arraycopy(pw, 0, m, 0, pw.length);
		System.arraycopy(salt, 0, m, pw.length, salt.length);

		sha256.init();
		sha256.update(m, m.length);
		sha256.doFinal(md);

		// The first hash plus 1023 rehashes make 1024 rounds in all; the first 16 digest bytes
		// become the key and the last 16 the IV.
		for (int i = 0; i < ITERATION - 1; i++)
		{
			sha256.init();
			sha256.update(md, 32);
			sha256.doFinal(md);
		}

		System.arraycopy(md, 0, key, 0, 16);
		System.arraycopy(md, 16, iv, 0, 16);
	}
}
