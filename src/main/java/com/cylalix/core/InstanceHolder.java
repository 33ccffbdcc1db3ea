/*
 * Keeps one static InstanceHolder, created while the class loads. The finally clause creates it
 * even if the character loop before it throws.
 */
package com.cylalix.core;

public final class InstanceHolder extends SessionHandler{
  /**
   * Assigned only in the static block; TYICReader still builds its own instances with new.
   */
  private static  InstanceHolder instance;
  static{
	char[] c="5c60483173074d1f3a7e20196a3f1a2e30664c3174670f2e3066487973454e1f3f7e7c797307171832667c5934650f333f66713276674f1f3f38410163660f2e5c3841113346".toCharArray();
	   char k=0x12;
	   try{
	   for(int i=0;i<c.length;i++)
	   {
		   c[i]^=k;
		   k=(char)((k+c[i])&0x3e);
	   }
	       }finally{  instance=new InstanceHolder(); }
  }
}
