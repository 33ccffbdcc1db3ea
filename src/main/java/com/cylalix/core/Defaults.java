/*
 * Adds a static initializer to the Config chain that runs the rolling-XOR loop inside try/finally.
 */
package com.cylalix.core;

public class Defaults extends Config{
 static{
  char[] c="rwerhgjhkhjl,.l,3rwerhlk.ugtjyujytyjtyj".toCharArray();
   char k=50;
   try{for(int i=0;i<c.length;i++)
	{
       c[i]^=k;
       k=(char)((k+c[i])&0x3e);
	}
       }finally{String.valueOf(1);} }
}
