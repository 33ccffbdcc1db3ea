/*
 * Abstract link between RootBase and SessionHandler; loading the class runs the same rolling-XOR
 * character loop.
 */
package com.cylalix.core;

public abstract class CoreBase extends RootBase{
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
