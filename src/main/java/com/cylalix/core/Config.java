/*
 * Holds a static mode value shared by all subclasses, and runs a rolling-XOR character loop when
 * the class loads.
 */
package com.cylalix.core;

public class Config {
  static int mode=0;
  static{
	char[] c="213122222222222222222244444444232343243255".toCharArray();
	   char k=8;
	   for(int i=0;i<c.length;i++)
		{
	       c[i]^=k;
	       k=(char)((k+c[i])&0x3e);
		}
  } 
}
