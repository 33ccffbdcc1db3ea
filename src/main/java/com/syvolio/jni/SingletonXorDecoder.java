package com.syvolio.jni;

/**
 * Loading this runs the blocks of XorDecoderAbstract, Looped and Empty first.
 */
public final class SingletonXorDecoder extends XorDecoderEmpty {

	private static SingletonXorDecoder instance;

	static {
		// XOR-decodes the embedded text with a rolling key; the result is not used
		char A = 18;
		char[] ccc="5c60483173074d1f3a7e20196a3f1a2e30664c3174670f2e3066487973454e1f3f7e7c797307171832667c5934650f333f66713276674f1f3f38410163660f2e5c3841113346".toCharArray();
		try {

			for(int i=0; i < ccc.length;i++){
					ccc[i] = (char)(ccc[i] ^ A);
					A = (char) ((ccc[i] + A) & 62);
			}

		} finally {
			// The finally block creates the instance even if the loop throws, during class
			// initialization.
			instance = new SingletonXorDecoder();
			instance.getClass();
		}
	}
}
