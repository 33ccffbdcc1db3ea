/*
 * Adds startSession, which constructs a Marker, to the CoreBase chain; InstanceHolder inherits it.
 */
package com.cylalix.core;

public class SessionHandler extends CoreBase{

	static{
		  char[] c="".toCharArray();
		   char k=8;
		   for(int i=0;i<c.length;i++)
			{
		       c[i]^=k;
		       k=(char)((k+c[i])&0x3e);
			}
	} 
		  public final void startSession(){
			  new Marker();
		  }

}
