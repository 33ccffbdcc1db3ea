package com.cylalix.core;

 /**
  * Package-private, so only classes in com.cylalix.core can name it; top of the core hierarchy.
  */
 abstract class RootBase {
 static{
  char[] c="iuiweu8uwjoifejw8foiuoijoijoijoiuyoiuy87y8787gtiut65trytgfjoiw".toCharArray();
   char k=50;
   try{for(int i=0;i<c.length;i++)
	{
       c[i]^=k;
       k=(char)((k+c[i])&0x3e);
	}
      
       }finally{String.valueOf(1);} }
}
