/*
 * Computes HAS-160 digests incrementally: update copies bytes into a 64-byte block and compresses
 * each full block into the five chaining words h, and doFinal pads the block, appends the bit
 * length and writes h out little-endian. compress reads 16 little-endian message words, then runs
 * four rounds of 20 steps; before each round it fills x[16..19] with XORs of message words chosen
 * by EXTRA. All state lives in instance fields, so one object handles one message at a time, and
 * doFinal calls init itself to get ready for the next message.
 */
package org.fenronex;

// HAS-160 hash (TTAS.KO-12.0011): 512-bit blocks of little-endian words, 20-byte digest
public class HAS160 {

	/**
	 * Gives, for step round*20+j, the index into x of the word added in that step; indexes 16 to
	 * 19 select the XORed words built for that round.
	 */
	private static final int[] ORDER = {
			18, 0, 1, 2, 3, 19, 4, 5, 6, 7, 16, 8, 9, 10, 11, 17, 12, 13, 14, 15,
			18, 3, 6, 9, 12, 19, 15, 2, 5, 8, 16, 11, 14, 1, 4, 17, 7, 10, 13, 0,
			18, 12, 5, 14, 7, 19, 0, 9, 2, 11, 16, 4, 13, 6, 15, 17, 8, 1, 10, 3,
			18, 7, 2, 13, 8, 19, 3, 14, 9, 4, 16, 15, 10, 5, 0, 17, 11, 6, 1, 12 };

	// words xored into X[16..19] in each round
	private static final int[] EXTRA = {
			0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15,
			3, 6, 9, 12, 15, 2, 5, 8, 11, 14, 1, 4, 7, 10, 13, 0,
			12, 5, 14, 7, 0, 9, 2, 11, 4, 13, 6, 15, 8, 1, 10, 3,
			7, 2, 13, 8, 3, 14, 9, 4, 15, 10, 5, 0, 11, 6, 1, 12 };

	/**
	 * ROT_A is indexed by the step j within a round and is the same in all four rounds; ROT_B is
	 * indexed by the round and rotates b.
	 */
	private static final int[] ROT_A = { 5, 11, 7, 15, 6, 13, 8, 14, 7, 12, 9, 11, 8, 15, 6, 12, 9, 14, 5, 13 };
	private static final int[] ROT_B = { 10, 17, 25, 30 };
	/**
	 * Indexed by round, so round 0 adds no constant.
	 */
	private static final int[] K = { 0, 0x5A827999, 0x6ED9EBA1, 0x8F1BBCDC };

	private final int[] h = new int[5];
	private final int[] x = new int[20];
	private final byte[] block = new byte[64];
	private int blockLen;
	/**
	 * Total bytes fed since init; doFinal turns it into the bit length.
	 */
	private long count;

	public HAS160() {
		init();
	}

	public void init() {
		h[0] = 0x67452301;
		h[1] = 0xEFCDAB89;
		h[2] = 0x98BADCFE;
		h[3] = 0x10325476;
		h[4] = 0xC3D2E1F0;
		blockLen = 0;
		count = 0;
	}

	/**
	 * Reads msg[0..len-1]; a partial block stays in block until later input fills it or doFinal
	 * pads it, and the result is 1 in every case.
	 */
	public int update(byte[] msg, int len) {
		for (int i = 0; i < len; i++) {
			block[blockLen++] = msg[i];
			if (blockLen == 64) {
				compress();
				blockLen = 0;
			}
		}
		count += len;
		return 1;
	}

	// writes the 20-byte digest to out and starts a new digest
	public void doFinal(byte[] out) {
		// Bit count, e.g. 3 input bytes give 24.
		long bits = count << 3;
		block[blockLen++] = (byte) 0x80;
		// After the 0x80 byte the 8-byte length must fit in bytes 56..63: a 56-byte message
		// reaches blockLen 57 here and needs a second, zero-filled block, while 55 bytes reach
		// exactly 56 and finish in one block.
		if (blockLen > 56) {
			while (blockLen < 64)
				block[blockLen++] = 0;
			compress();
			blockLen = 0;
		}
		while (blockLen < 56)
			block[blockLen++] = 0;
		for (int i = 0; i < 8; i++)
			block[56 + i] = (byte) (bits >>> (8 * i));
		compress();
		// Byte i is byte i%4 of h[i/4], lowest first, e.g. out[5] is bits 8..15 of h[1].
		for (int i = 0; i < 20; i++)
			out[i] = (byte) (h[i / 4] >>> (8 * (i % 4)));
		init();
	}

	private void compress() {
		for (int i = 0; i < 16; i++)
			x[i] = (block[4 * i] & 0xff) | (block[4 * i + 1] & 0xff) << 8
					| (block[4 * i + 2] & 0xff) << 16 | (block[4 * i + 3] & 0xff) << 24;

		int a = h[0], b = h[1], c = h[2], d = h[3], e = h[4];
		for (int round = 0; round < 4; round++) {
			for (int i = 0; i < 4; i++) {
				int n = round * 16 + i * 4;
				x[16 + i] = x[EXTRA[n]] ^ x[EXTRA[n + 1]] ^ x[EXTRA[n + 2]] ^ x[EXTRA[n + 3]];
			}
			for (int j = 0; j < 20; j++) {
				int f;
				// Round 0 picks bits of c or d by b, round 2 uses c ^ (b | ~d), and rounds 1 and 3
				// XOR all three.
				if (round == 0)
					f = (b & c) | (~b & d);
				else if (round == 2)
					f = c ^ (b | ~d);
				else
					f = b ^ c ^ d;
				int t = Integer.rotateLeft(a, ROT_A[j]) + f + e + x[ORDER[round * 20 + j]] + K[round];
				// Shifts the five registers along, with b rotated by the round's ROT_B amount as
				// it becomes c.
				e = d;
				d = c;
				c = Integer.rotateLeft(b, ROT_B[round]);
				b = a;
				a = t;
			}
		}
		h[0] += a;
		h[1] += b;
		h[2] += c;
		h[3] += d;
		h[4] += e;
	}
}
