/*
 * Drives a reader through a TYICReader held in static fields. OpenCard builds a new reader and
 * lists devices. It applies a custom SD path when ergodic is set, opens device 1, resets it and
 * stores the reset reply in GlobalVar.resetResp. Excute sends commands as hex text and reads back
 * the data and status word, and GetVersion checks the reader's last response.
 */
package com.welrarix.apdu;

import com.cylalix.Information.TyInformation;
import com.cylalix.core.TYICReader;

public class APDUCommand_TY implements IAPDUCommand {

	public static String path[] = { "/mnt/external_sd", "/mnt/extSdCard","/storage/extSdCard", "/extsdcard", "/mnt/sdcard2", "" };
	public static String ergodic = "";
	public static TYICReader m_TYICReader = new TYICReader();
	public static TyInformation tyInformation = new TyInformation();

	@Override
	public boolean OpenCard() {
		boolean res = true;
		try{
		m_TYICReader = new TYICReader();
		m_TYICReader.TYDEV_GetDevList();
		m_TYICReader.getM_DeviceCount();
		
		if (!ergodic.equals("")) {
			m_TYICReader.TYDEV_UserDefSetSdPath(ergodic);
		}
		m_TYICReader.TYDEV_Open(1);

		m_TYICReader.TYDEV_Reset();
		
		byte ResetMessage[] = m_TYICReader.getG_ResponseValue();
			GlobalVar.resetResp = ResetMessage;
		}catch (Exception e) {
			res = false;
		}
		
		return res;
	}

	@Override
	public boolean Excute(APDUSTLV apdu) {
		boolean res;
		try {
			String strCmd = apdu.getApdu();
			m_TYICReader.TYDEV_SendCmd(strCmd);
			
			if(apdu.getApduS()==0)
			{
				byte bys[] = m_TYICReader.GetSW();
				apdu.setRespLen(Integer.toHexString(2));
				apdu.setResp(GlobalMethod.Bytes2HexString(bys));
				
			}
			else
			{
				byte bys[] = m_TYICReader.getG_ResponseValue();
				String respstr = GlobalMethod.Bytes2HexString(bys);
				// The two status bytes are appended after the data, so the length counts them: 8
				// data bytes give "a".
				apdu.setRespLen(Integer.toHexString(bys.length+2));
				respstr += GlobalMethod.Bytes2HexString(m_TYICReader.GetSW());
				apdu.setResp(respstr);	
			}
			res = true;
			
		} catch (Exception e) {
			// On failure the response is still filled with whatever status word the reader holds.
			apdu.setRespLen(Integer.toHexString(2));
			apdu.setResp(GlobalMethod.Bytes2HexString(m_TYICReader.GetSW()));
			res = false;
		}
		return res;
	}

	@Override
	public boolean CloseCard() {
		boolean res = false;
		boolean m_CloseResult = m_TYICReader.TYDEV_Close();
		if (m_CloseResult) {
		GlobalVar.bOpen = false;
		res = true;
		}
		return res;
	}

	@Override
	public String GetVersion() {

		String strResp;
		try {
			byte ResetMessage[] = m_TYICReader.getG_ResponseValue();
			strResp = GlobalMethod.Bytes2HexString(ResetMessage);
			// Takes hex characters 10 to 13, which are bytes 5 and 6 of the response; after
			// OpenCard that response is the reset reply. Only "8688" is accepted and returned.
			strResp = strResp.substring(10, 14);
			if(strResp.equals("8688"))
			{
				;
			}
			else
			{
				throw new Exception();
			}
		} catch (Exception e) {
			strResp = "读卡异常";
		}
		
		return strResp;
	}

}
