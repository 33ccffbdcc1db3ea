/*
 * Drives a card reader through a WDSCard using a static handle. OpenCard lists devices, opens the
 * first one and resets it, keeping the answer in GlobalVar.resetResp. Excute and GetVersion need
 * that handle, and CloseCard releases it and sets it back to -1.
 */
package com.welrarix.apdu;

import android.util.Log;

import com.melnenia.sd.WDSCard;

import java.util.Arrays;

public class APDUCommand_WD implements IAPDUCommand {
	public static WDSCard wdscard = new WDSCard();
	public static int handle = -1;

	@Override
	public boolean OpenCard() {
		int count = -1;
		boolean res = true;
		try {
			String[] arrDevName = new String[5];
			// Up to five names fit the array, and only the first one found is opened.
			count = wdscard.enumSCard(1, arrDevName);
			if (count <= 0) {
				res = false;
				return res;
			}
			handle = wdscard.openSCard(1, arrDevName[0], 0);
			if (handle > 0) {
				byte[] atr = new byte[32];
				int ok = wdscard.resetSCard(handle, atr);
				if (ok > 0) {
					// ok is the number of ATR bytes returned, so only those bytes are copied out
					// of the 32-byte buffer.
					GlobalVar.resetResp = Arrays.copyOf(atr, ok);
					Log.d("Debug", "resetSCard ok!");
				} else {
					res = false;

				}
			} else {
				res = false;

			}

		} catch (Exception e) {
			res = false;
		}
		return res;

	}

	@Override
	public boolean Excute(APDUSTLV apdu) {
		boolean res = false;
		try {
			String strecvframe = apdu.getApdu();
			byte[] recvframe = GlobalMethod.hex2byte(strecvframe.getBytes());

			byte sendframe[] = new byte[1024];
			int[] SendFrameLen = new int[1];
			// The array carries the buffer size into the call and is read back afterwards as the
			// reply length.
			SendFrameLen[0] = 1024;

			int var = wdscard.transmitAPDU(handle, recvframe, recvframe.length,
					sendframe, SendFrameLen, 15000);
			if(apdu.getApduS()==0)
			{
				apdu.setRespLen(Integer.toHexString(2));
				// The call's return value is used as the status word, so 0x9000 gives "9000".
				apdu.setResp(Integer.toHexString(var));
			}else{
				String strRespbyte = GlobalMethod.byte2hex(sendframe,
						SendFrameLen[0]);
				// The two status bytes appended below are counted in the length.
				apdu.setRespLen(Integer.toHexString((SendFrameLen[0] + 2)));
				strRespbyte += Integer.toHexString(var);
				apdu.setResp(strRespbyte);
			}res = true;
		} catch (Exception e) {
		}
		return res;
	}

	@Override
	public boolean CloseCard() {
		boolean res;
		int ok = wdscard.closeSCard(handle);
		// Only a return of 0 counts as closed, and only then is the handle cleared.
		if (ok == 0) {
			Log.d("Debug", "关闭成功!");
			handle = -1;
			res = true;
		} else {
			res = false;

			Log.d("Debug", "关闭失败!错误码:" + Integer.toHexString(ok));
		}

		return res;
	}

	@Override
	public String GetVersion() {
		String strRes = "读卡异常";
		try
		{
			String s = wdscard.getVer(handle);
			if(!s.equals(""))
			{
				int index = s.indexOf("_");
				// The character after the first underscore must be "A", so "V1_A2" yields "A".
				// Without an underscore the index is -1 and the first character is checked; an
				// empty string leaves the error string in place.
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
