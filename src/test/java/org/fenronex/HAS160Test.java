/*
 * Checks HAS160 against fixed hex digests, feeding each input through a helper that splits it into
 * several update calls and hex-encodes the 20-byte result.
 */
package org.fenronex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HAS160Test {

	@Test
	public void referenceDigests() {
		assertEquals("307964ef34151d37c8047adec7ab50f4ff89762d", digest(new byte[0], 0));
		assertEquals("975e810488cf2a3d49838478124afce4b1c78804", digest("abc".getBytes(), 3));
		// 55 bytes leave room for the 0x80 byte and the length in one block, 56 need a second
		// block, and 64 fill one block exactly before any padding.
		assertEquals("0a0e88b80fe55090dadd7194b4ace010c74463d9", digest("a".repeat(55).getBytes(), 55));
		assertEquals("d2c65dd5b2275adced047b223aade699bebc3f1a", digest("a".repeat(56).getBytes(), 56));
		assertEquals("d98a869c1f27711aec9f06d93450e6318db1ef64", digest("a".repeat(64).getBytes(), 64));
	}

	@Test
	public void longInputInSeveralUpdates() {
		byte[] msg = new byte[300];
		for (int i = 0; i < msg.length; i++)
			msg[i] = (byte) i;
		// The pieces add up to 7+100+193=300 bytes and cross block boundaries at odd places, so
		// buffering across calls is checked.
		assertEquals("af8d967bd0ecf625744dd0d7822f25167bb9c50e", digest(msg, 7, 100, 193));
	}

	// feeds msg in pieces of the given lengths and returns the digest in hex
	private static String digest(byte[] msg, int... pieces) {
		HAS160 has160 = new HAS160();
		has160.init();
		int offset = 0;
		for (int len : pieces) {
			// Each piece is copied out first, because update always reads from index 0.
			has160.update(Utils.subBytes(msg, offset, len), len);
			offset += len;
		}
		byte[] out = new byte[20];
		has160.doFinal(out);
		StringBuilder hex = new StringBuilder();
		for (byte b : out)
			hex.append(String.format("%02x", b));
		return hex.toString();
	}
}
