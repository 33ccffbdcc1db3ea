/*
 * Implements the reader interface without any device. Opening and closing succeed, and Excute
 * answers from fixed values rather than from a card. For status-only commands it reports length
 * "2" and status "9000"; otherwise it returns the hex of a zeroed 1024-byte buffer with length
 * "400". GetVersion takes "F" from the fixed "FD", which is not "A", and returns the fixed error
 * string.
 */
package com.welrarix.apdu;

public class APDUCommand_FD implements IAPDUCommand {
	private final byte flag = (byte) 0x80;
	public APDUCommand_FD()
	{
		
	}
	@Override
	public boolean OpenCard() {
		
		return true;
	}
	@Override
	public boolean Excute(APDUSTLV apdu) {
		boolean res = false;
		try{
			String strecvframe = apdu.getApdu();
			GlobalMethod.hex2byte(strecvframe.getBytes());
			byte[] sendframe = new byte[1024];
			if(apdu.getApduS()==0)
			{
				apdu.setRespLen(Integer.toHexString(2));
				apdu.setResp(Integer.toHexString(0x9000));
			}
			else
			{
				String respstr = GlobalMethod.byte2hex(sendframe, sendframe.length);
				apdu.setRespLen(Integer.toHexString(sendframe.length));
				apdu.setResp(respstr);	
			}
			res = true;
		}catch (Exception e) {
		}
		return res;
	}
	@Override
	public boolean CloseCard() {
		
		return true;
	}
	
	@Override
	public String GetVersion() {
		String strRes = "读卡异常";
		try
		{
			String s="FD";
			if(!s.equals(""))
			{
				int index = s.indexOf("_");
				String substr = s.substring(index + 1,index + 2);
				if(!substr.equals("A"))
					throw new Exception();
				else
					strRes = substr;
			}
		}catch(Exception e){
			strRes = "读卡异常";
		}
		return strRes;
	}

}
