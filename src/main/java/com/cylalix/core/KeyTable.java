/*
 * Final end of the Device chain; TYICReader creates one during reset to call configure.
 */
package com.cylalix.core;

public final class KeyTable extends Device{
	static{
	char[] c="adbghysdfgtrdsdfvggfhyjnmjtvrewfdsvvtydssxdxtytyuyhjcnjum222j".toCharArray();
	   char k=14;
	   for(int i=0;i<c.length;i++)
		{
	       c[i]^=k;
	       k=(char)((k+c[i])&0x3e);
		}
	} 
}
