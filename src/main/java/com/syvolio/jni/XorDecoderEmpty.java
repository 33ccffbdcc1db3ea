package com.syvolio.jni;

public class XorDecoderEmpty extends XorDecoderLooped{
	static {
		// XOR-decodes the embedded text with a rolling key; the result is not used
		char A = 8;
		// The array is empty, so the loop body never runs.
		char[] ccc = "".toCharArray();
		try {

			for(int i=0; i < ccc.length;i++){
					ccc[i] = (char)(ccc[i] ^ A);
					A = (char) ((ccc[i] + A) & 62);
			}

		} finally {

		}
	}
}
