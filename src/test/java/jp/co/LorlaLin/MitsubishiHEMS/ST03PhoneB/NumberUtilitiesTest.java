/*
 * Checks NumberUtilities. toNumber on text must accept decimal with commas, hex by a 0x prefix or
 * h suffix, binary by a 0b prefix, octal by a leading 0, signs and full-width forms. It must
 * refuse bad text with NumberFormatException. The byte form of toNumber reads a run of bytes
 * big-endian, signed unless told otherwise. Hex text is also converted to bytes and back.
 */
package jp.co.LorlaLin.MitsubishiHEMS.ST03PhoneB;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class NumberUtilitiesTest {

	@Test
	public void textInEachRadixParses() {
		assertEquals(1234, NumberUtilities.toNumber("1,234"));
		assertEquals(255, NumberUtilities.toNumber("0xFF"));
		assertEquals(255, NumberUtilities.toNumber("0FFh"));
		// The h suffix wins over the 0b prefix: 0B1h is read as hex B1, which is 177.
		assertEquals(0xB1, NumberUtilities.toNumber("0B1h"));
		assertEquals(5, NumberUtilities.toNumber("0b101"));
		assertEquals(10, NumberUtilities.toNumber("0b_1010"));
		assertEquals(8, NumberUtilities.toNumber("010"));
		assertEquals(7, NumberUtilities.toNumber("7"));
	}

	@Test
	public void signsFullWidthFormsAndTrailingLetters() {
		assertEquals(-42, NumberUtilities.toNumber("-42"));
		assertEquals(42, NumberUtilities.toNumber("+42"));
		assertEquals(-1234, NumberUtilities.toNumber("\uff0d\uff11\uff0c\uff12\uff13\uff14"));
		assertEquals(0x1A, NumberUtilities.toNumber("\uff10\uff58\uff11\uff21"));
		assertEquals(12, NumberUtilities.toNumber("12uL"));
	}

	@Test
	public void badTextIsRefused() {
		// Each of these fails: a letter that is no digit, a blank, the digit 2 in binary and the
		// digit 9 in octal.
		for (String bad : new String[] {"12z", " ", "0b102", "019"}) {
			try {
				NumberUtilities.toNumber(bad);
				fail(bad);
			} catch (NumberFormatException expected) {
			}
		}
	}

	@Test
	public void bytesBecomeNumbersSignedOrUnsigned() {
		byte[] data = {0x01, (byte) 0xFF, (byte) 0xFE};
		// Bytes FF FE make 0xFFFE, which as a signed 16-bit value is -2; the three-argument form
		// reads signed.
		assertEquals(-2, NumberUtilities.toNumber(data, 1, 2));
		assertEquals(0xFFFE, NumberUtilities.toNumber(data, 1, 2, true));
		assertEquals(-2, NumberUtilities.toNumber(data, 1, 2, false));
		assertEquals(0x01FF, NumberUtilities.toNumber(data, 0, 2, true));
		// A length of 5 from offset 1 runs past the 3 bytes yet gives the same value, so only the
		// bytes present are read.
		assertEquals(0xFFFE, NumberUtilities.toNumber(data, 1, 5, true));
		assertEquals(0, NumberUtilities.toNumber(data, 1, 0));
	}

	@Test
	public void hexTextAndBytesConvertBothWays() {
		// Odd-length text gets a leading zero, so ABC becomes 0A BC.
		assertArrayEquals(new byte[] {0x0A, (byte) 0xBC}, NumberUtilities.toHexBytes("ABC"));
		assertArrayEquals(new byte[] {0x12, (byte) 0xef}, NumberUtilities.toHexBytes("12ef"));
		assertArrayEquals(new byte[0], NumberUtilities.toHexBytes(null));
		assertEquals("01:2A:FF", NumberUtilities.toHexString(new byte[] {0x01, 0x2A, (byte) 0xFF}, ":"));
		assertEquals("2AFF", NumberUtilities.toHexString(new byte[] {0x01, 0x2A, (byte) 0xFF}, 1, 2));
	}
}
