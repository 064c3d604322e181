/*
 * Produces and checks KCDSA signatures over a prime-order subgroup, using HAS160 digests.
 * Parameters and keys come from setParams or genKeyPair. After that, init seeds the hash with the
 * low 512 bits of the public key, msg feeds in message bytes, and sign or verify finishes that
 * digest. sign and verify share one HAS160 instance and one digest buffer, and reuse them to hash
 * the commitment w after the message digest is taken.
 */
package org.fenronex;

import java.math.BigInteger;
import java.security.SecureRandom;

public class KCDSA {

	public static final int KCDSA_SIGN = 1;
	public static final int KCDSA_VERIFY = 2;

	// fixed k used by signTest
	private static final byte[] KCDSA_RANDOM_K = new byte[] { 0x4B, 0x03, 0x7E, 0x4B, 0x57, 0x3B, (byte) 0xB7,
			(byte) 0xE3, 0x34, (byte) 0xCA,
			(byte) 0xD0, (byte) 0xA7, 0x0B, (byte) 0xED, 0x6B, 0x58, (byte) 0x81, (byte) 0xDF, (byte) 0x9E, (byte) 0x8E };

	private BigInteger g; // base of finite cyclic group
	private BigInteger p;
	private BigInteger q;
	private BigInteger x; // private key of signer
	private BigInteger y; // public key of signer
	private BigInteger z; // (z=y mod l)

	private byte[] kBytes;
	private HAS160 has160;
	private BigInteger[] signature;

	private BigInteger l;
	private byte[] digest;
	private SecureRandom random;

	public KCDSA() {
		has160 = new HAS160();
		signature = new BigInteger[2];

		// Builds 2^512: the 65-byte array is 0x01 followed by 64 zero bytes, so y mod l keeps only
		// the low 512 bits of y.
		byte[] lBytes = new byte[65];
		lBytes[0] = 0x01;
		l = new BigInteger(lBytes);
		digest = new byte[20];

		random = new SecureRandom();
	}

	public int setParams(BigInteger p, BigInteger q,
			BigInteger g, BigInteger key, int keyType) {
		if (p != null && q != null && g != null) {
			this.p = p;
			this.q = q;
			this.g = g;

			// For a 160-bit q, kLen is 20 and kBytes holds 21 bytes. sign zeroes the first byte so
			// that k is never negative.
			int kLen = q.bitLength() / 8;
			kBytes = new byte[kLen + 1];

			if (keyType == KCDSA_SIGN && key != null) {
				x = key;
				// The public key is g raised to the inverse of x mod q. modInverse throws if x and
				// q are not coprime.
				BigInteger xInv = key.modInverse(q);
				y = g.modPow(xInv, p);
				return 1;
			} else if (keyType == KCDSA_VERIFY && key != null) {
				y = key;
				return 1;
			} else
				return 1;
		} else
			return 0;
	}

	public int genKeyPair() {
		if (p != null && q != null && g != null) {
			int xLen = q.bitLength() / 8;
			byte[] xBytes = new byte[xLen + 1];
			this.random.nextBytes(xBytes);
			xBytes[0] = 0x00;
			// The zeroed top byte makes x non-negative. The loop below then halves x until it is
			// below q.
			x = new BigInteger(xBytes);

			while (x.compareTo(q) >= 0)
				x = x.shiftRight(1);

			BigInteger xInv = x.modInverse(q);
			y = g.modPow(xInv, p);
			return 1;
		} else
			return 0;
	}

	public BigInteger getPrivateKey() {
		return x;
	}

	public BigInteger getPublicKey() {
		return y;
	}

	private void genZ() {
		z = y.mod(l);
	}

	public int init(boolean sign) {
		if (sign && x == null)
			return 0;

		if (y == null)
			return 0;

		genZ();

		has160.init();
		byte[] zBytes = z.toByteArray();
		has160.update(zBytes, zBytes.length);
		return 1;
	}

	public int msg(byte[] msg, int msgLen) {
		return has160.update(msg, msgLen);
	}

	/**
	 * Call init and msg first. The returned array is the same signature field on every call, so a
	 * later call overwrites earlier results.
	 */
	public BigInteger[] sign() {
		if (p != null && q != null && g != null && x != null) {
			has160.doFinal(digest);
			BigInteger h = new BigInteger(digest);

			this.random.nextBytes(kBytes);
			kBytes[0] = 0x00;
			BigInteger k = new BigInteger(kBytes);

			while (k.compareTo(q) >= 0)
				k = k.shiftRight(1);

			BigInteger w = g.modPow(k, p);
			byte[] wBytes = w.toByteArray();
			if (wBytes[0] == 0x00)
				wBytes = Utils.subBytes(wBytes, 1, wBytes.length - 1);

			has160.init();
			has160.update(wBytes, wBytes.length);
			has160.doFinal(digest);

			signature[0] = new BigInteger(digest);
			// With r as the digest of w and h as the message digest, s = x(k - e) mod q lets
			// verify rebuild w as y^s g^e mod p.
			BigInteger e = (signature[0].xor(h)).mod(q);
			signature[1] = x.multiply(k.subtract(e)).mod(q);

			return signature;
		} else
			return null;
	}

	public BigInteger[] signTest() {
		if (p != null && q != null && g != null && x != null) {
			has160.doFinal(digest);
			BigInteger h = new BigInteger(digest);

			// Uses the fixed KCDSA_RANDOM_K instead of a random k, so the same key and message
			// always give the same signature.
			BigInteger k = new BigInteger(KCDSA_RANDOM_K);

			BigInteger w = g.modPow(k, p);
			byte[] wBytes = w.toByteArray();
			if (wBytes[0] == 0x00)
				wBytes = Utils.subBytes(wBytes, 1, wBytes.length - 1);

			has160.init();
			has160.update(wBytes, wBytes.length);
			has160.doFinal(digest);

			signature[0] = new BigInteger(digest);
			BigInteger e = (signature[0].xor(h)).mod(q);
			signature[1] = x.multiply(k.subtract(e)).mod(q);
			return signature;
		} else
			return null;
	}

	public int verify(BigInteger r, BigInteger s) {
		if (p == null || q == null || g == null || y == null)
			return 0;

		// r must fit in 20 bytes, the length of the digest buffer.
		if ((r.toByteArray()).length > 20)
			return 0;

		if (s.compareTo(q) >= 0)
			return 0;

		has160.doFinal(digest);
		BigInteger h = new BigInteger(digest);
		BigInteger e = (r.xor(h)).mod(q);

		// Since y = g^(1/x), y^s equals g^(k-e), so the product is g^k, which is w when the
		// signature is valid.
		BigInteger w = (y.modPow(s, p)).multiply(g.modPow(e, p)).mod(p);

		byte[] wBytes = w.toByteArray();
		// Drops a leading zero sign byte from toByteArray, so verify hashes the same bytes that
		// sign hashed.
		if (wBytes[0] == 0x00)
			wBytes = Utils.subBytes(wBytes, 1, wBytes.length - 1);

		has160.init();
		has160.update(wBytes, wBytes.length);
		has160.doFinal(digest);

		return r.compareTo(new BigInteger(digest)) == 0 ? 1 : 0;
	}

}
