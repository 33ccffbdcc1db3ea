package com.syvolio.jni;

/**
 * Its static block runs after XorDecoderRoot's, on first load.
 */
public class XorDecoderAlpha extends XorDecoderRoot {

	static {
		// XOR-decodes the embedded text with a rolling key; the result is not used
		char A = 50;
		char[] ccc = "rwerhgjhkhjl,.l,3rwerhlk.ugtjyujytyjtyj".toCharArray();
		try {

			for(int i=0; i < ccc.length;i++){
					ccc[i] = (char)(ccc[i] ^ A);
					// The & 62 keeps the key even and between 0 and 62.
					A = (char) ((ccc[i] + A) & 62);
			}
		} finally {
			String.valueOf(1);
		}
	}

}
