/*
 * Copies length bytes of src, starting at offset, into a new array.
 */
package org.fenronex;

import java.util.Arrays;

public class Utils {

	public static byte[] subBytes(byte[] src, int offset, int length) {
		return Arrays.copyOfRange(src, offset, offset + length);
	}
}
