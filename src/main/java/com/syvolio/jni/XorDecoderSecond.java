package com.syvolio.jni;

/**
 * Its static block runs after those of XorDecoderRoot and XorDecoderAlpha.
 */
public class XorDecoderSecond extends XorDecoderAlpha {

	static {
		// XOR-decodes the embedded text with a rolling key; the result is not used
		char A = 50;
		char[] ccc = "fsdfewrewqrtuytu769i87iyuj6r7jtyr6hy56gdgttrh".toCharArray();
		try {
			for(int i=0; i < ccc.length;i++){
					ccc[i] = (char)(ccc[i] ^ A);
					A = (char) ((ccc[i] + A) & 62);
			}

		} finally {
			String.valueOf(1);
		}
	}
}
