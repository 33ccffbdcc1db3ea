/*
 * Extends Defaults with configure, which changes the shared mode; loading the class runs the
 * rolling-XOR loop.
 */
package com.cylalix.core;

public class Device extends Defaults{
	 static{
		  char[] c="D43RETERW,ERT.RT,3rREWTwerhlk.FDSFugtjyujytyjtyj".toCharArray();
		   char k=50;
		   try{for(int i=0;i<c.length;i++)
			{
		       c[i]^=k;
		       k=(char)((k+c[i])&0x3e);
			}
	       }finally{String.valueOf(1);} }

     /**
      * Sets the static Config.mode to 10, which every subclass sees, and returns 1200 in every
      * case.
      */
     public final int configure(int min){
    	 super.mode=10; return 1200;
     }
}
