package com.syvolio.jni;

/**
 * Runs after XorDecoderAbstract's block and before Empty's and Singleton's.
 */
public abstract class XorDecoderLooped extends XorDecoderAbstract {

	static {
		// XOR-decodes the embedded text with a rolling key; the result is not used
		char A = 14;
		char[] ccc = "adbghysdfgtrdsdfvggfhyjnmjtvrewfdsvvtydssxdxtytyuyhjcnjum222j".toCharArray();
		try {

			for(int i=0; i < ccc.length;i++){
					ccc[i] = (char)(ccc[i] ^ A);
					A = (char) ((ccc[i] + A) & 62);
			}

		} finally {

		}
	}
}
