package com.syvolio.jni;

/**
 * Package-private. Its block runs when XorDecoderLooped first initializes.
 */
abstract class XorDecoderAbstract {

	static{
		// XOR-decodes the embedded text with a rolling key; the result is not used
		char A = 50;
		char[] ccc = "iuiweu8uwjoifejw8foiuoijoijoijoiuyoiuy87y8787gtiut65trytgfjoiw".toCharArray();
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
