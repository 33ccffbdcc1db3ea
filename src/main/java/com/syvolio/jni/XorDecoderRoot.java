package com.syvolio.jni;

/**
 * Base of its chain; its block runs first when Alpha, Second or Final loads.
 */
public class XorDecoderRoot{
    static {
		// XOR-decodes the embedded text with a rolling key; the result is not used
        char AA = 8;
		char[] ccc = "213122222222222222222244444444232343243255".toCharArray();
		try {
			for(int i=0; i < ccc.length;i++){
				ccc[i] = (char)(ccc[i] ^ AA);
				AA = (char) ((ccc[i] + AA) & 62);
			}
		} finally {

		}
    }
}
