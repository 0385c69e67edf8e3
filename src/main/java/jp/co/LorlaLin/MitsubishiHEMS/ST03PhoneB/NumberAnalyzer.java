/*
 * Parses a number string into a long, accepting a sign, the radix prefixes 0b, 0x and a leading 0
 * for octal, a trailing h for hex, and full-width forms of these characters. The constructor
 * strips spaces, underscores and commas; getValue then runs the sign, radix and digit steps in
 * order, each moving the shared pos cursor forward. pos is never reset, so getValue is meant for
 * one call per instance. Example: "0x1F" gives radix 16 with pos at 2, then 1*16 + 15 = 31.
 */
package jp.co.LorlaLin.MitsubishiHEMS.ST03PhoneB;

/** アドレス解析クラス */
class NumberAnalyzer {

	private final String numStr;
	private int pos;
	private int neg;
	private int radix;

	/** コンストラクタ
	 *
	 * @param numStr 解析する数値の文字列
	 * @exception NumberFormatException 空白を除いた文字列が空の場合
	 */
	NumberAnalyzer(String numStr) {
		pos = 0;
		radix = NumberUtilities.DEC;
		// Example: "1,000" becomes "1000", and a string of only spaces becomes empty and is
		// rejected below.
		this.numStr = trimAll(numStr);
		if (this.numStr.length() == 0) {
            throw new NumberFormatException("\"" + numStr + "\"");
        }
	}


	/**
	 * 数値を解析して数値に変換する
	 *
	 * @return 数値
	 * @exception NumberFormatException 解析エラー
	 */
	public long getValue() {


		analysisNegative();
		analysisAdic();
		// The sign is applied to the parsed magnitude, so "-12" gives -1 * 12.
		return neg * analysisNumber();
	}

	/** 符号を解析してセットする
	 */
	private void analysisNegative() {
		char num = numStr.charAt(pos);
		// マイナス記号の解析
		if (num == '-' || num == '\uff0d' || num == '\u2010') {
            neg = -1;
            pos++;
        } else if (num == '+' || num == '\uff0b') {
            neg = 1;
            pos++;
        } else {
            neg = 1;
        }
	}

	/** 進数を解析してセットする
	 */
	private void  analysisAdic() {
			// When at most one character is left after the sign, the value is read as decimal, so
			// "7" gives 7.
			if (pos +1 >= numStr.length()) {
				radix = NumberUtilities.DEC;		// 先頭からふたつめが桁いっぱい＝＞1桁の場合
				return;
			}

		analysisAdicHead();
		analysisAdicTail();
	}

	/**
	 * 8進、2進、16進の先頭文字を解析してセットする
	 */
	private void analysisAdicHead() {
		char num = numStr.charAt(pos);	// numをセットしなおす
		// A leading 0 followed by anything but B or X means octal, so "017" gives 1*8 + 7 = 15.
		if (num == '0' || num == '\uff10') {
			pos++;
			switch (numStr.charAt(pos)) {
				case 'B':
				case 'b':
				case '\uff22':
				case '\uff42':
					radix = NumberUtilities.BIN;
					pos++;
					break;
				case 'X':
				case 'x':
				case '\uff38':
				case '\uff58':
					radix = NumberUtilities.HEX;
					pos++;
					break;
				default:
					radix = NumberUtilities.OCT;
					break;
			}
		} else {
			radix = NumberUtilities.DEC;
		}
	}

	/**
	 * 16進数の末尾アルファベットh,Hを解析してセットする
	 */
	private void analysisAdicTail() {
		char num;
		// Example: "1Fh" is decimal by the head step, then becomes hex here and reads as 31;
		// "0B1h" steps back to the B and reads B1 as hex, 177.
		num = numStr.charAt(numStr.length()-1);
		if (num == 'h' || num == 'H' ||  num == '\uff28' || num == '\uff48' ) {
			//  2進の接頭辞と見なした'B'を16進の数字として読み直す
			if (radix == NumberUtilities.BIN) pos--;
			radix = NumberUtilities.HEX;
		}

	}

	/**
	 * 数値に変換する
	 *
	 * @return 数値
	 * @exception NumberFormatException 数値変換ができない場合
	 */
	private long analysisNumber() {
		long value = 0;
		char uNum;
		int uValue;
		while (pos < numStr.length()) {
			uNum =  numStr.charAt(pos);
			uValue = NumberUtilities.toNumber(uNum);
			// A character counts as a digit only when toNumber gives a value from 0 up to radix -
			// 1; anything else must be a suffix from ADDINFO_STRINGS, which ends parsing, so "12L"
			// gives 12.
			if (uValue >= 0 && radix > uValue) {
				value = value * radix + uValue;
				pos++;
				continue;
			}
			//	  末尾の付加文字なら正常に数値を終えられる
			if (ADDINFO_STRINGS.indexOf(uNum) < 0) {
				throw new NumberFormatException("invalid character '" + uNum + "'");
			}
			break;
		}
		return value;
	}


	private static String trimAll(String numStr) {
		char c;
		StringBuffer buf = new StringBuffer();
		for (int i=0; i < numStr.length(); i++) {
			c = numStr.charAt(i);
			if (SPACE_STRINGS.indexOf(c) < 0) buf.append(c);
		}
		return buf.toString();
	}

	/** 2進数のときの'_'を含むスペース文字群 */
	private static final String SPACE_STRINGS = " \t_\uff3f,\uff0c\u3000";
	/** 数値変換時に無視される文字群 */
	private static final String ADDINFO_STRINGS = "ulULhH\uff55\uff4c\uff35\uff2c\uff48\uff28";

}
