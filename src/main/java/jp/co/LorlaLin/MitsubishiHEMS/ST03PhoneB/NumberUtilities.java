/*
 * Converts between numbers, hex text and byte arrays. A static table, built once, maps each hex
 * digit to its value 0–15, in upper or lower case and in half- or full-width form. toNumber(char)
 * reads that table, and toHexByte and toHexBytes use it to build bytes from digit pairs.
 * toHexString writes upper-case digits back out, and the byte-array toNumber overloads read bytes
 * big-endian into a long.
 */
package jp.co.LorlaLin.MitsubishiHEMS.ST03PhoneB;

import java.util.HashMap;

public final class NumberUtilities {

	public static int HEX;
	public static int DEC;
	public static int BIN;
	public static int OCT;
	private final static String[] NUMBER_LIST = {"0123456789ABCDEF", "0123456789abcdef", "０１２３４５６７８９ＡＢＣＤＥＦ", "０１２３４５６７８９ａｂｃｄｅｆ"};
	private final static int HALF_BIT = 4;
	private final static HashMap<Character, Integer> NUMBER_MAP;

	static {
		NUMBER_MAP = new HashMap<Character, Integer>();
		DEC = 10;
		HEX = 16;
		BIN = 2;
		OCT = 8;
		// Each string lists its digits in value order, so a character's index is its value; for
		// example 'Ｃ' sits at index 12.
		for (String str: NUMBER_LIST) {
			for (int j = 0; j < str.length(); j++) {
				NUMBER_MAP.put(str.charAt(j), j);
			}
		}
	}

	public static long toNumber(String number) {
		NumberAnalyzer analyzer = new NumberAnalyzer(number);
		return analyzer.getValue();
	}

	public static long toNumber(byte[] data, int start, int length) {

		long value = 0;

		if (length == 0) {
			return 0;
		}
		// A negative first byte starts the value at all ones, so each shift sign-extends: bytes FF
		// FE give -1, then -1, then -2.
		if (data[start] < 0) {
			value = 0xFFFFFFFFFFFFFFFFL;
		}
		int endLength = length + start;
		// The end is clamped to the array size, so a length reaching past the array reads only the
		// bytes that exist.
		if (endLength >= data.length) {
			endLength = data.length;
		}
		for (int i = start; i < endLength; i++) {
			value = (value << 8) | (data[i] & 0xFF);
		}
		return value;
	}

	public static long toNumber(byte[] data, int start, int length, boolean unsignedFlag) {
		long value = 0;
		if (length == 0) {
			return 0;
		}
		// With unsignedFlag set there is no sign extension, so bytes FF FE give 65534 instead of
		// -2.
		if ((data[start] < 0) && (!unsignedFlag)) {
			value = 0xFFFFFFFFFFFFFFFFL;
		}
		int endLength = length + start;
		if (endLength >= data.length) {
			endLength = data.length;
		}
		for (int i = start; i < endLength; i++) {
			value = (value << 8) | (data[i] & 0xFF);
		}
		return value;
	}

	public static int toNumber(char ch) {
		Integer value = NUMBER_MAP.get(ch);
		if (value != null) {
			return value;
		} else {
			return -1;
		}
	}

	public static byte[] toHexBytes(String hex) {
		if (hex == null) {
			return new byte[0];
		}
		// For example "ABC" becomes "0ABC" and yields the bytes 0x0A, 0xBC.
		if (isOdd(hex.length())) {
			// 文字列長が偶数ではない場合は先頭に０を付加して偶数にする。
			hex = "0" + hex;
		}
		byte[] hexBytes = new byte[hex.length() / 2];
		for (int i = 0; i < hexBytes.length; i++) {
			hexBytes[i] = toHexByte(hex.charAt(i * 2), hex.charAt(i * 2 + 1));
		}
		return hexBytes;
	}

	public static byte toHexByte(char hex1, char hex2) {
		// The first digit forms the high four bits: 'A' and '5' give (10 << 4) | 5 = 0xA5.
		return (byte) ((toNumber(hex1) << HALF_BIT) | toNumber(hex2));
	}

	public static String toHexString(byte[] data) {
		return toHexString(data, 0, data.length);
	}

	public static String toHexString(byte[] data, String delimiter) {
		return toHexString(data, 0, data.length, delimiter);
	}

	public static String toHexString(byte[] data, int start, int length) {
		return toHexString(data, start, length, "");
	}

	public static String toHexString(byte[] data, int start, int length, String delimiter) {
		StringBuilder sb = new StringBuilder();
		int end = start + length;
		String number_list = NUMBER_LIST[0];

		for (int i = start; i < end; i++) {
			byte b = data[i];
			// Masking with 15 removes the sign extension of the shift: byte -1 gives -1 >> 4 = -1,
			// and -1 & 15 = 15, printed as 'F'.
			char f1 = number_list.charAt((b >> HALF_BIT) & 15);
			char f2 = number_list.charAt(b & 15);
			// The delimiter goes only between bytes, so 01 and AB with ":" give "01:AB".
			if (i != start) {
				sb.append(delimiter);
			}
			sb.append(f1);
			sb.append(f2);
		}
		return sb.toString();
	}

	public static boolean isEven(long data) {
		return (data & 1) == 0;
	}

	public static boolean isOdd(long data) {
		return (data & 1) == 1;
	}

}
