package com.syvolio.jni;

/**
 * Loading this runs the Root, Alpha and Second blocks, then its own.
 */
public final class XorDecoderFinal extends XorDecoderSecond{

	static {
		// XOR-decodes the embedded text with a rolling key; the result is not used
		char A = 50;
		char[] ccc = "jlklkuhyugytfytfhdgfgfxrehcgh54765fdyd45dtrcyu6tigffyiuhyiukyugtytfjctrcdtcdxc gfcxt".toCharArray();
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
