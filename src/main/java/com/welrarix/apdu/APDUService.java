/*
 * Reads a transit card's balance, card number, CSN and recharge and payment records through the
 * driver held in the static apduCommand. The constructor picks that driver: NFC, SIM, STB or AS
 * when the matching GlobalVar flag is set. Otherwise it uses the driver name saved in the
 * activity's preferences, and if that fails it probes WD and then each TY path, saving the one
 * that answers. setLocal then sets GlobalVar.local to one of three regions. The public Get methods
 * dispatch on that region to per-region readers, which open the card, run fixed APDU lists, decode
 * the responses and report failure as strings starting with "读卡异常".
 */
package com.welrarix.apdu;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.welrarix.SJYKT.ActivityMain;

public class APDUService {
	/**
	 * Static, so every instance and every reader shares the one driver. Each constructor call
	 * replaces it, and a call made before any constructor has run has no driver to use.
	 */
	public static IAPDUCommand apduCommand;
	/**
	 * Chooses the driver and, for the saved-name and probing paths, also sets the region through
	 * setLocal. The flags are tested in order, so a device that supports both NFC and SIM gets the
	 * NFC driver. Any branch taken by a flag fixes the region as BEIJING without asking the card.
	 */
	public APDUService()
	{		
		// getPreferences is private to the activity, so the saved devicename, typath and localname
		// live with GlobalVar.activity and are shared with setLocal.
		SharedPreferences settings = GlobalVar.activity.getPreferences(Activity.MODE_PRIVATE);
		// The default "NO" sends a first run into the NO branch below, which throws straight into
		// probing.
		String devicename = settings.getString("devicename", "NO");
		String typath=settings.getString("typath", "");
		SharedPreferences.Editor editor = settings.edit();
		if (GlobalVar.isSupportNfc==true)
		{
			GlobalVar.devicename=GlobalVar.NFC;
			editor.putString("devicename", "NFC");
			editor.commit(); // 提交修改
			apduCommand=new APDUCommand_FD();
			GlobalVar.local=GlobalVar.BEIJING;
		}
		else if (GlobalVar.isSupportSim==true)
		{
			GlobalVar.devicename=GlobalVar.SIM;
			editor.putString("devicename", "SIM");
			editor.commit(); // 提交修改
			apduCommand=new APDUCommand_SIM();
			GlobalVar.local=GlobalVar.BEIJING;
		}
		else if (GlobalVar.isSupportSTB==true)
		{
			GlobalVar.devicename=GlobalVar.STB;
			editor.putString("devicename", "STB");
			editor.commit(); // 提交修改
			apduCommand=new APDUCommand_STB();
			GlobalVar.local=GlobalVar.BEIJING;
		}
		else if (GlobalVar.isSupportAS==true)
		{
			// Unlike the three branches above, this one leaves GlobalVar.devicename and the saved
			// preferences unchanged.
			apduCommand=new APDUCommand_AS();
			GlobalVar.local=GlobalVar.BEIJING;
		}
		else{
			// A saved name other than TY, WD or NO throws nothing here. Control then falls through
			// to the isNoCard check at the end without choosing a driver in this constructor.
			try
			{
				if (devicename.equals("TY"))
				{						
					apduCommand=new APDUCommand_TY();
					GlobalVar.devicename=GlobalVar.TY;
					// An empty saved typath leaves ergodic at whatever value it already held.
					if(!typath.equals(""))
					{
						APDUCommand_TY.ergodic=typath;
					}
					// setLocal runs before the version is checked, so a failing driver still
					// triggers a region lookup before the throw sends control into probing.
					String ver=GetVersion();	
					setLocal();
					if (ver.startsWith("读卡异常")) {
						throw new Exception();
					}
					return;
				} else if (devicename.equals("WD")) {					
					apduCommand=new APDUCommand_WD();
					GlobalVar.devicename=GlobalVar.WD;
					String ver=GetVersion();		
					setLocal();
					if (ver.startsWith("读卡异常")) {
						throw new Exception();
					}
					return;
				} 
				else if(devicename.equals("NO"))
				{
					GlobalVar.devicename=GlobalVar.NO;
					throw new Exception();
				}
			}catch (Exception e) {
				// probe the WD driver first, then every TY path
				Toast.makeText(GlobalVar.activity, "更改卡驱动!", Toast.LENGTH_SHORT).show();
				apduCommand=new APDUCommand_WD();
				if (!GetVersion().startsWith("读卡异常")) {
					GlobalVar.devicename=GlobalVar.WD;
					editor.putString("devicename", "WD");
					editor.commit(); // 提交修改
					setLocal();
					return;
				}
				else 
				{
					apduCommand=new APDUCommand_TY();
					// Each pass probes with the path left in ergodic by the pass before. The first
					// probe uses whatever ergodic held on entry and the extra last pass the last
					// path; only a path that answers is written to preferences.
					for(int i=0;i<=APDUCommand_TY.path.length;i++)
					{				
						// With three paths there are four probes: the value ergodic held on entry,
						// then path[0], path[1] and path[2]. The first probe that answers ends the
						// constructor through the return below.
						if(!GetVersion().startsWith("读卡异常"))
						{
							GlobalVar.devicename=GlobalVar.TY;
							// An empty ergodic is not saved. On a later start, the empty default
							// typath then leaves ergodic unchanged.
							if(!APDUCommand_TY.ergodic.equals(""))
							{
								editor.putString("typath", APDUCommand_TY.ergodic);
							}
							editor.putString("devicename", "TY");
							editor.commit(); // 提交修改
							setLocal();
							return;
						}
						else if(i<APDUCommand_TY.path.length) APDUCommand_TY.ergodic=APDUCommand_TY.path[i];
					}
					// Every driver failed, so ergodic is cleared and isNoCard is set false. The
					// check below then marks both device and region as none.
					APDUCommand_TY.ergodic="";
					GlobalVar.isNoCard=false;					
				}
			}
			// The success paths above return early, so only a failed search or an unmatched saved
			// name reaches this check. When isNoCard is false, the device and the region are both
			// reset to none.
			if(!GlobalVar.isNoCard)
			{
				GlobalVar.local=GlobalVar.UNKOWN;
				GlobalVar.devicename=GlobalVar.NO;
			}
		}
	}

	/**
	 * Sets GlobalVar.local. The saved localname is tried first, and it is checked by reading the
	 * card number with that region's layout. If that read fails, or no name is saved, the card is
	 * tested against each region's number prefix in a fixed order: Beijing 1000, Harbin 1500,
	 * Chongqing 4000. The first match is saved. If none matches, local keeps the value the try
	 * block gave it. For example, a saved "HEB" whose read fails leaves local as HARBIN, and a
	 * missing name leaves it UNKOWN.
	 */
	public void setLocal() {
		SharedPreferences settings = GlobalVar.activity.getPreferences(Activity.MODE_PRIVATE);
		String localname = settings.getString("localname", "NO");
		SharedPreferences.Editor editor = settings.edit();
		try{
			if (localname.equals("BJ"))
			{
				GlobalVar.local = GlobalVar.BEIJING;
				if (GetCardNoBeijing().startsWith("读卡异常")) {
					throw new Exception();
				}
			}
			else if (localname.equals("HEB")) 
			{
				GlobalVar.local = GlobalVar.HARBIN;
				if (GetCardNoHarbin().startsWith("读卡异常")) {
					throw new Exception();
				}
			}
			else if (localname.equals("CQ")) 
			{
				GlobalVar.local = GlobalVar.CHONGQING;
				if (GetCardNoChongqing().startsWith("读卡异常")) {
					throw new Exception();
				}
			}
			else {
				GlobalVar.local = GlobalVar.UNKOWN;
				throw new Exception();
			}
		} catch (Exception e) 
		{
			// detect the card's region from its card number prefix
			Toast.makeText(GlobalVar.activity, "查询卡片归属地!", Toast.LENGTH_SHORT).show();
			// Each probe opens and closes the card on its own, so a Chongqing card is read three
			// times before it matches.
			if (GetCardNoBeijing().startsWith("1000")) {
				GlobalVar.local = GlobalVar.BEIJING;
				editor.putString("localname", "BJ");
				editor.commit(); // 提交修改
			}
			else
			if (GetCardNoHarbin().startsWith("1500")) {
				GlobalVar.local = GlobalVar.HARBIN;
				editor.putString("localname", "HEB");
				editor.commit(); // 提交修改
			}
			else
			if (GetCardNoChongqing().startsWith("4000")) {
				GlobalVar.local = GlobalVar.CHONGQING;
				editor.putString("localname", "CQ");
				editor.commit(); // 提交修改
			}
		}
	}

	/**
	 * Unlike the other dispatchers, this one does not call IsTag first.
	 */
	public String GetCardCsn() {
		String bReturn = "";		
		// UNKOWN matches no branch and returns an empty string.
		if (GlobalVar.local == GlobalVar.HARBIN) {			
			bReturn=GetCardCsnHarbin();
		} 
		else if (GlobalVar.local == GlobalVar.CHONGQING) {			
			bReturn=GetCardCsnChongqing();
		}
		else if (GlobalVar.local == GlobalVar.BEIJING) {
			bReturn=GetCardCsnBeijing();
		}
		return bReturn;
	}	

	/**
	 * Returns the last 16 hex characters of the reset response, which is its last eight bytes,
	 * followed by ",1". A reset response shorter than that makes substring throw, and the catch
	 * then returns the two-field failure string. The finally block closes the card on the normal
	 * return as well as on failure.
	 */
	public String GetCardCsnChongqing() {
		String bReturn = "";
		try {			
			apduCommand.OpenCard();
			String atr = GlobalMethod.Bytes2HexString(GlobalVar.resetResp);
            int atrLength = atr.length();
            // The ",1" suffix fills the same place that GetCardCsnHarbin fills with the type byte
            // and GetCardCsnBeijing fills with 2.
            bReturn = atr.substring(atrLength - 16, atrLength) + ",1";
            return bReturn;
		}catch (Exception e) {
			return "读卡异常,读卡异常";
		}
		finally {
			apduCommand.CloseCard();
		}
	}

	/**
	 * Builds the CSN from the reset response as hex: characters 16 to 24 (bytes 8 to 11), then
	 * eight zeros, then a comma and characters 14 to 16 (byte 7). For example, the result looks
	 * like "AABBCCDD00000000,XX". There is no catch, so a short response or an open failure throws
	 * to the caller, and the finally block still closes the card.
	 */
	public String GetCardCsnHarbin() {
		try {
			apduCommand.OpenCard();
			
			String atr = GlobalMethod.Bytes2HexString(GlobalVar.resetResp);
									
			StringBuilder sb = new StringBuilder();
			String atrType=atr.substring(14, 16);
			sb.append(atr.substring(16, 24));
			sb.append("00000000");
			sb.append(",");
			sb.append(atrType);		
			return sb.toString();
		}		
		finally {
			apduCommand.CloseCard();
		}
	}

	/**
	 * Whatever the card holds, the result is always "FFFFFFFF,2". The hex conversion of the reset
	 * response is computed and then discarded.
	 */
	public String GetCardCsnBeijing() {
		String bReturn = "FFFFFFFF,2";
		apduCommand.OpenCard();
		GlobalMethod.Bytes2HexString(GlobalVar.resetResp);
		apduCommand.CloseCard();
		return bReturn;
	}

	public String GetBalance() {
		String feeTempStr = "";
		if (GlobalVar.isSupportNfc) {  
			IsTag();
		}
		// Any region other than Harbin or Chongqing, UNKOWN included, is read with the Beijing layout.
		if (GlobalVar.local == GlobalVar.HARBIN) {			
			feeTempStr=GetBalanceHarbin();
		} 
		else if (GlobalVar.local == GlobalVar.CHONGQING) {			
			feeTempStr=GetBalanceChongqing();
		}
		else
		{
			feeTempStr=GetBalanceBeijing();
		}		
		return feeTempStr;		
	}
	
	/**
	 * Runs four entries: the select at index 0 and the command at index 2 are set, while indexes 1
	 * and 3 have no command. It then reads the first eight hex characters of the response at index
	 * 2.
	 */
	public String GetBalanceHarbin() {
		byte[] bt = new byte[1];
		String feeTempStr="";
		try {
			boolean rtn = apduCommand.OpenCard();
			if(!rtn) throw new Exception("读卡异常");

			APDUSTLV[] apdus = new APDUSTLV[4];
			for (int i = 0; i < apdus.length; i++) {
				apdus[i] = new APDUSTLV();
			}
			apdus[0].setApdu("00A40000023F01");
			apdus[2].setApdu("805C000204");

			apdus[0].setApduS(1);
			apdus[1].setApduS(0);
			apdus[2].setApduS(1);
			apdus[3].setApduS(0);

			for (int i = 0; i < apdus.length; i++) {
				apduCommand.Excute(apdus[i]);
			}
			String dataResponse = apdus[2].getResp();

			// Reads four bytes as a big-endian unsigned count. For example, "000004D2" gives 1234,
			// which prints as "12.34". Whole amounts keep a ".0", so 10000 prints as "100.0". This
			// is Float's own format, unlike the ConvertFenToYuan output that the other regions
			// return.
			bt = GlobalMethod.hexStringToByte(dataResponse.substring(0, 8));

			long newCount = 0;
			for (int i = 0; i < 4; i++) {
				newCount <<= 8;
				newCount += bt[i] & 0xff;
			}
			float fee = (float) newCount;

			float feeTemp1 = fee / 100.0F;			
			feeTempStr = feeTemp1 + "";
			apduCommand.CloseCard();			
		} catch (Exception e) {
			feeTempStr = "读卡异常";
		}
		return feeTempStr;	
	}
	
	/**
	 * The balance is the count returned by index 3 minus the count read from the binary record at
	 * index 1. Each count is the first four characters of its response, masked to their low bytes
	 * and combined big-endian.
	 */
	public String GetBalanceBeijing() {
		String feeTempStr="";
		try {
			boolean rtn = apduCommand.OpenCard();
			if(!rtn) throw new Exception("读卡异常");

			APDUSTLV[] apdus = new APDUSTLV[4];
			for (int i = 0; i < apdus.length; i++) {
				apdus[i] = new APDUSTLV();
			}
			apdus[0].setApdu("00A40000023F00");
			apdus[1].setApdu("00B0850504");
			apdus[2].setApdu("00A40000021001");
			apdus[3].setApdu("805C000204");

			apdus[0].setApduS(0);
			apdus[1].setApduS(1);
			apdus[2].setApduS(0);
			apdus[3].setApduS(1);

			for (int i = 0; i < apdus.length; i++) {
				apduCommand.Excute(apdus[i]);
			}
			String respold = apdus[1].getResp();
			String respNew = apdus[3].getResp();
			char[] cOldCount = new char[4];
			GlobalMethod.SetCharArray(cOldCount, '\0', 4);					
			char[] temp=GlobalMethod.stringToChar(respold);			
			
			// A response shorter than four characters makes arraycopy throw, and the method then
			// returns the failure string.
			System.arraycopy(temp, 0, cOldCount, 0, 4);
			
			long uOldCount = 0;
			for (int i = 0; i < 4; i++) {
				uOldCount <<= 8;
				uOldCount += cOldCount[i] & 0xff;
			}
			char[] cNewCount = new char[4];
			GlobalMethod.SetCharArray(cNewCount, '\0', 4);
			
			char[] temp1=GlobalMethod.stringToChar(respNew);
			
			System.arraycopy(temp1, 0, cNewCount, 0, 4);
			
			long uNewCount = 0;
			for (int i = 0; i < 4; i++) {
				uNewCount <<= 8;
				uNewCount += cNewCount[i] & 0xff;
			}
			// For example, a new count of 0x2710 (10000) and an old count of 0x03E8 (1000) give
			// 9000, which is handed to ConvertFenToYuan.
			long feeTemp = uNewCount - uOldCount;
			feeTempStr = GlobalMethod.ConvertFenToYuan(feeTemp);
			
			apduCommand.CloseCard();
			
			} 
			catch (Exception e) {
			feeTempStr="读卡异常";	
				}
			
			return feeTempStr;
	}
	
	/**
	 * Selects twice and then takes a single count from the third response, with no old count
	 * subtracted. The count is built from four characters, as in the Beijing reader, so 0x000004D2
	 * gives 1234 before conversion.
	 */
	public String GetBalanceChongqing() {
		String feeTempStr="";
		try {
			boolean rtn = apduCommand.OpenCard();
			if(!rtn) throw new Exception("读卡异常");

			APDUSTLV[] apdus = new APDUSTLV[3];
			for (int i = 0; i < apdus.length; i++) {
				apdus[i] = new APDUSTLV();
			}
			apdus[0].setApdu("00A40000023F00");
			apdus[1].setApdu("00A40000023F01");
			apdus[2].setApdu("805C000204");

			apdus[0].setApduS(0);
			apdus[1].setApduS(0);
			apdus[2].setApduS(1);

			for (int i = 0; i < apdus.length; i++) {
				apduCommand.Excute(apdus[i]);
			}
			String respNew = apdus[2].getResp();
			char[] cNewCount = new char[4];
			GlobalMethod.SetCharArray(cNewCount, '\0', 4);					
			char[] temp=GlobalMethod.stringToChar(respNew);			
			
			System.arraycopy(temp, 0, cNewCount, 0, 4);
			
			long uNewCount = 0;
			for (int i = 0; i < 4; i++) {
				uNewCount <<= 8;
				uNewCount += cNewCount[i] & 0xff;
			}
			feeTempStr = GlobalMethod.ConvertFenToYuan(uNewCount);
			
			apduCommand.CloseCard();
			
			} 
			catch (Exception e) {
			feeTempStr="读卡异常";	
				}
			
			return feeTempStr;
	}
	
	public String GetCardNo() {
		String bReturn = "";
		if (GlobalVar.isSupportNfc) { 
			IsTag();
		}
		// Any region other than Harbin or Chongqing, UNKOWN included, is read with the Beijing layout.
		if (GlobalVar.local == GlobalVar.HARBIN) {			
			bReturn=GetCardNoHarbin();
		} 
		else
		if (GlobalVar.local == GlobalVar.CHONGQING) {			
			bReturn=GetCardNoChongqing();
		} 
		else
		{
			bReturn=GetCardNoBeijing();
		}
		
		return bReturn;		
	}
	
	/**
	 * The result is hex characters 24 to 32 of the record, followed by the decimal value of the
	 * four bytes at hex characters 32 to 40. setLocal tests this result for the prefix "1500", so
	 * that test looks at the hex part.
	 */
	public String GetCardNoHarbin() {
		byte[] bt = new byte[1];
		String bRetuStr="";
		String CardNo="";
		try {
			boolean rtn = apduCommand.OpenCard();
			if(!rtn) throw new Exception("读卡异常");

			APDUSTLV[] apdus = new APDUSTLV[2];
			for (int i = 0; i < apdus.length; i++) {
				apdus[i] = new APDUSTLV();
			}
			apdus[0].setApdu("00A40000023F01");
			apdus[1].setApdu("00B095001E");

			apdus[0].setApduS(0);
			apdus[1].setApduS(1);			

			for (int i = 0; i < apdus.length; i++) {
				apduCommand.Excute(apdus[i]);
			}
			String dataResponse = apdus[1].getResp();			

			bt = GlobalMethod.hexStringToByte(dataResponse.substring(32, 40));
			long newCount = 0;
			for (int i = 0; i < 4; i++) {
				newCount <<= 8;
				newCount += bt[i] & 0xff;
			}

			// zero-pad the decimal number to 8 digits
			bRetuStr = newCount + "";
			// The bound does not change during the loop, because bRetuStr is fixed. For example,
			// 0x0001E240 is 123456, which gets two zeros and becomes "00123456". A value with nine
			// or ten digits gets no padding.
			for (int j = 0; j < (8 - bRetuStr.length()); j++)
				CardNo+="0";
			CardNo += bRetuStr;
			
			apduCommand.CloseCard();
			String fullCardNo=dataResponse.substring(24, 32);
			fullCardNo=fullCardNo+CardNo;
			return fullCardNo;
			
		} catch (Exception e) {
			CardNo = "读卡异常";
		}
		return CardNo;		
	}
	
	/**
	 * Takes the first eight characters of the binary read and renders them with toHexString.
	 * setLocal tests this result for the prefix "1000".
	 */
	public String GetCardNoBeijing() {
		String cardNo="";
		try {
			boolean rtn = apduCommand.OpenCard();
			if(!rtn) throw new Exception("读卡异常");

			APDUSTLV[] apdus = new APDUSTLV[2];
			for (int i = 0; i < apdus.length; i++) {
				apdus[i] = new APDUSTLV();
			}
			apdus[0].setApdu("00A40000023F00");
			apdus[1].setApdu("00B0840008");

			apdus[0].setApduS(0);
			apdus[1].setApduS(1);			

			for (int i = 0; i < apdus.length; i++) {
				apduCommand.Excute(apdus[i]);
			}
			String dataResponse = apdus[1].getResp();						
									
			char[] cOldCount = new char[8];			
			GlobalMethod.SetCharArray(cOldCount, '\0', 8);					
			char[] temp=GlobalMethod.stringToChar(dataResponse);			
			System.arraycopy(temp, 0, cOldCount, 0, 8);					
			cardNo=GlobalMethod.toHexString(cOldCount);
			
			apduCommand.CloseCard();
			
		} catch (Exception e) {
			cardNo = "读卡异常";
		}
		return cardNo;		
	}
	
	/**
	 * Has the same shape as GetCardNoBeijing but reads at a different offset. setLocal tests this
	 * result for the prefix "4000".
	 */
	public String GetCardNoChongqing() {
		String CardNo="";
		try {
			boolean rtn = apduCommand.OpenCard();
			if(!rtn) throw new Exception("读卡异常");

			APDUSTLV[] apdus = new APDUSTLV[2];
			for (int i = 0; i < apdus.length; i++) {
				apdus[i] = new APDUSTLV();
			}
			apdus[0].setApdu("00A40000023F00");
			apdus[1].setApdu("00B0850C08");

			apdus[0].setApduS(0);
			apdus[1].setApduS(1);			

			for (int i = 0; i < apdus.length; i++) {
				apduCommand.Excute(apdus[i]);
			}	
						
			String dataResponse = apdus[1].getResp();						
			
			char[] cOldCount = new char[8];			
			GlobalMethod.SetCharArray(cOldCount, '\0', 8);					
			char[] temp=GlobalMethod.stringToChar(dataResponse);			
			System.arraycopy(temp, 0, cOldCount, 0, 8);					
			CardNo=GlobalMethod.toHexString(cOldCount);			
			
			apduCommand.CloseCard();
			
		} catch (Exception e) {
			CardNo = "读卡异常";
		}
		return CardNo;		
	}
	
	public String[] GetRechangeRecords() {
		String[] bReturn =new String[3];
		if (GlobalVar.isSupportNfc) { 
			IsTag();
		}
		// UNKOWN matches no branch and returns the 3-slot array as created, so every element is
		// null.
		if (GlobalVar.local == GlobalVar.HARBIN) {			
			bReturn=GetRechangeRecordsHarbin();
		} 
		else
		if (GlobalVar.local == GlobalVar.CHONGQING) {			
			bReturn=GetRechangeRecordsChongqing();
		} 
		else
		if (GlobalVar.local == GlobalVar.BEIJING) {			
			bReturn=GetRechangeRecordsBeijing();
		}
		
		return bReturn;	
		
	}
	
	/**
	 * Returns only the parsed records that are not "InvalidRecords", in card order, so the result
	 * holds zero to ten entries. For example, three invalid responses leave seven entries. A
	 * failure before compaction returns the 11 preset slots with slot 0 marked. The ten record
	 * reads are the same as in GetPaymentRecordsChongqing; only the parser applied to them
	 * differs.
	 */
	private String[] GetRechangeRecordsChongqing() {
		String[] bReturn = new String[11];
		for (int i = 0; i < 11; i++) {
			bReturn[i] = "读卡异常,0,0";
		}
		try {
			boolean rtn = apduCommand.OpenCard();
			if(!rtn) throw new Exception("读卡异常");

			APDUSTLV[] apdus = new APDUSTLV[11];
			for (int i = 0; i < apdus.length; i++) {
				apdus[i] = new APDUSTLV();
			}
			
			apdus[0].setApdu("00A40000023F01");
			apdus[1].setApdu("00B201C417");			
			apdus[2].setApdu("00B202C417");			
			apdus[3].setApdu("00B203C417");			
			apdus[4].setApdu("00B204C417");			
			apdus[5].setApdu("00B205C417");			
			apdus[6].setApdu("00B206C417");			
			apdus[7].setApdu("00B207C417");			
			apdus[8].setApdu("00B208C417");			
			apdus[9].setApdu("00B209C417");			
			apdus[10].setApdu("00B20AC417");		
			
			apdus[0].setApduS(0);
			apdus[1].setApduS(1);
			
			apdus[2].setApduS(1);
			apdus[3].setApduS(1);
			apdus[4].setApduS(1);
			apdus[5].setApduS(1);
			apdus[6].setApduS(1);
			apdus[7].setApduS(1);
			apdus[8].setApduS(1);
			apdus[9].setApduS(1);
			apdus[10].setApduS(1);
			
			for (int i = 0; i < apdus.length; i++) {
				apduCommand.Excute(apdus[i]);
			}			
			String[] resp = new String[10];
			for (int i = 0; i < 10; i++) 
			{
				// Response 0 belongs to the select, so record i is read from apdus[i+1].
				resp[i] = GlobalMethod.getRechangeDateChongqing(apdus[i+1].getResp());
			}
			int con=0;			
			for(int i=0;i<resp.length;i++)
			{				
				if(!resp[i].equals("InvalidRecords"))con++;
			}
			// The array is sized from the first pass, so the second pass fills it exactly and k
			// ends equal to con.
			bReturn=new String[con];
			int k=0;			
			for(int i=0;i<resp.length;i++)
			{				
				if(!resp[i].equals("InvalidRecords"))
				{
					bReturn[k]=resp[i];
					k++;
				}
			}
			apduCommand.CloseCard();
			
			} 
			catch (Exception e) {
			bReturn[0] = "读卡异常,0,0";	
			}
			return bReturn;
	}

	/**
	 * Uses the same select and the same ten record reads as GetPaymentRecordsHarbin, and parses
	 * them with the recharge parser. On failure it returns the ten preset failure slots.
	 */
	public String[] GetRechangeRecordsHarbin() {
		String[] bReturn = new String[10];
		for (int i = 0; i < 10; i++) {
			bReturn[i] = "读卡异常,0,0";
		}
		try {
			boolean rtn = apduCommand.OpenCard();
			if(!rtn) throw new Exception("读卡异常");

			APDUSTLV[] apdus = new APDUSTLV[11];
			for (int i = 0; i < apdus.length; i++) {
				apdus[i] = new APDUSTLV();
			}
			
			apdus[0].setApdu("00A40000023F01");
			apdus[1].setApdu("00B201C400");			
			apdus[2].setApdu("00B202C400");			
			apdus[3].setApdu("00B203C400");			
			apdus[4].setApdu("00B204C400");			
			apdus[5].setApdu("00B205C400");			
			apdus[6].setApdu("00B206C400");			
			apdus[7].setApdu("00B207C400");			
			apdus[8].setApdu("00B208C400");			
			apdus[9].setApdu("00B209C400");			
			apdus[10].setApdu("00B20AC400");	
			
			apdus[0].setApduS(0);
			apdus[1].setApduS(1);
			
			apdus[2].setApduS(1);
			apdus[3].setApduS(1);
			apdus[4].setApduS(1);
			apdus[5].setApduS(1);
			apdus[6].setApduS(1);
			apdus[7].setApduS(1);
			apdus[8].setApduS(1);
			apdus[9].setApduS(1);
			apdus[10].setApduS(1);
			
			for (int i = 0; i < apdus.length; i++) {
				apduCommand.Excute(apdus[i]);
			}			
			String[] resp = new String[10];
			for (int i = 0; i < 10; i++) 
			{
				// Ten records are parsed, from responses 1 to 10.
				resp[i] = GlobalMethod.getRechangeDateHarbin(apdus[i+1].getResp());
			}
			int con=0;			
			for(int i=0;i<resp.length;i++)
			{				
				if(!resp[i].equals("InvalidRecords"))con++;
			}
			bReturn=new String[con];
			int k=0;			
			for(int i=0;i<resp.length;i++)
			{				
				if(!resp[i].equals("InvalidRecords"))
				{
					bReturn[k]=resp[i];
					k++;
				}
			}
			apduCommand.CloseCard();
			
			} 
			catch (Exception e) {
			bReturn[0] = "读卡异常,0,0";	
			}
			
			return bReturn;
			
		
	}

	/**
	 * Selects twice, then reads three records at indexes 2 to 4. Compaction leaves zero to three
	 * entries, and a failure returns three failure slots.
	 */
	public String[] GetRechangeRecordsBeijing() {
		String[] bReturn = new String[3];
		for (int i = 0; i < 3; i++) {
			bReturn[i] = "读卡异常,0,0";
		}
		try {
			boolean rtn = apduCommand.OpenCard();
			if(!rtn) throw new Exception("读卡异常");

			APDUSTLV[] apdus = new APDUSTLV[5];
			for (int i = 0; i < apdus.length; i++) {
				apdus[i] = new APDUSTLV();
			}
			
			apdus[0].setApdu("00A40000023F00");
			apdus[1].setApdu("00A40000021001");
			apdus[2].setApdu("00B2019C17");			
			apdus[3].setApdu("00B2029C17");			
			apdus[4].setApdu("00B2039C17");					
			
			apdus[0].setApduS(0);
			apdus[1].setApduS(0);
			apdus[2].setApduS(1);			
			apdus[3].setApduS(1);
			apdus[4].setApduS(1);			
			
			for (int i = 0; i < apdus.length; i++) {
				apduCommand.Excute(apdus[i]);
			}
			
			String[] resp = new String[3];
			for (int i = 0; i < 3; i++) 
			{
				// The offset is 2 because the two selects come first.
				resp[i] = GlobalMethod.getRechangeDateBeijing(apdus[i+2].getResp());
			}
			
			int con=0;			
			for(int i=0;i<resp.length;i++)
			{				
				if(!resp[i].equals("InvalidRecords"))con++;
			}
			bReturn=new String[con];
			int k=0;			
			for(int i=0;i<resp.length;i++)
			{				
				if(!resp[i].equals("InvalidRecords"))
				{
					bReturn[k]=resp[i];
					k++;
				}
			}
			apduCommand.CloseCard();
			
			} 
			catch (Exception e) {
			bReturn[0] = "读卡异常,0,0";	
			}
			
			return bReturn;
			
		
	}

	public String[] GetPaymentRecords() {
		String[] bReturn =new String[10];
		if (GlobalVar.isSupportNfc) { 
			IsTag();
		}
		// UNKOWN matches no branch and returns the 10-slot array as created, so every element is
		// null.
		if (GlobalVar.local == GlobalVar.HARBIN) {			
			bReturn=GetPaymentRecordsHarbin();
		} 
		else
			if (GlobalVar.local == GlobalVar.CHONGQING) {			
				bReturn=GetPaymentRecordsChongqing();
			} 
			else
		if (GlobalVar.local == GlobalVar.BEIJING) {			
			bReturn=GetPaymentRecordsBeijing();
		}
		
		return bReturn;	
		
	}

	/**
	 * Payment failure strings have two comma fields, while recharge failure strings have three.
	 * Callers splitting on commas see that difference.
	 */
	private String[] GetPaymentRecordsChongqing() {
		String[] bReturn = new String[10];
		for (int i = 0; i < 10; i++) {
			bReturn[i] = "读卡异常,0";
		}
		try {
			boolean rtn = apduCommand.OpenCard();
			if(!rtn) throw new Exception("读卡异常");

			APDUSTLV[] apdus = new APDUSTLV[11];
			for (int i = 0; i < apdus.length; i++) {
				apdus[i] = new APDUSTLV();
			}
			
			apdus[0].setApdu("00A40000023F01");
			apdus[1].setApdu("00B201C417");			
			apdus[2].setApdu("00B202C417");			
			apdus[3].setApdu("00B203C417");			
			apdus[4].setApdu("00B204C417");			
			apdus[5].setApdu("00B205C417");			
			apdus[6].setApdu("00B206C417");			
			apdus[7].setApdu("00B207C417");			
			apdus[8].setApdu("00B208C417");			
			apdus[9].setApdu("00B209C417");			
			apdus[10].setApdu("00B20AC417");		
			
			apdus[0].setApduS(0);
			apdus[1].setApduS(1);
			
			apdus[2].setApduS(1);
			apdus[3].setApduS(1);
			apdus[4].setApduS(1);
			apdus[5].setApduS(1);
			apdus[6].setApduS(1);
			apdus[7].setApduS(1);
			apdus[8].setApduS(1);
			apdus[9].setApduS(1);
			apdus[10].setApduS(1);
			
			for (int i = 0; i < apdus.length; i++) {
				apduCommand.Excute(apdus[i]);
			}
			String[] resp = new String[10];
			// Ten records are parsed, from responses 1 to 10.
			for (int i = 0; i < 10; i++) 
			{
				resp[i] = GlobalMethod.getPaymentDateChongqing(apdus[i+1].getResp());
			}
			int con=0;			
			for(int i=0;i<resp.length;i++)
			{				
				if(!resp[i].equals("InvalidRecords"))con++;
			}
			bReturn=new String[con];
			int k = 0;
			for (int i = 0; i < resp.length; i++) {
				if (!resp[i].equals("InvalidRecords")) {
					bReturn[k] = resp[i];
					k++;
				}
			}
			apduCommand.CloseCard();
			
			} 
			catch (Exception e) {
			bReturn[0] = "读卡异常,0";	
			}
			return bReturn;
	}

	/**
	 * Has the same command list and compaction as the Harbin recharge reader, but applies the
	 * payment parser.
	 */
	public String[] GetPaymentRecordsHarbin() {
		String[] bReturn = new String[10];
		for (int i = 0; i < 10; i++) {
			bReturn[i] = "读卡异常,0";
		}
		try {
			boolean rtn = apduCommand.OpenCard();
			if(!rtn) throw new Exception("读卡异常");

			APDUSTLV[] apdus = new APDUSTLV[11];
			for (int i = 0; i < apdus.length; i++) {
				apdus[i] = new APDUSTLV();
			}
			
			apdus[0].setApdu("00A40000023F01");
			apdus[1].setApdu("00B201C400");			
			apdus[2].setApdu("00B202C400");			
			apdus[3].setApdu("00B203C400");			
			apdus[4].setApdu("00B204C400");			
			apdus[5].setApdu("00B205C400");			
			apdus[6].setApdu("00B206C400");			
			apdus[7].setApdu("00B207C400");			
			apdus[8].setApdu("00B208C400");			
			apdus[9].setApdu("00B209C400");			
			apdus[10].setApdu("00B20AC400");	
			
			apdus[0].setApduS(0);
			apdus[1].setApduS(1);
			
			apdus[2].setApduS(1);
			apdus[3].setApduS(1);
			apdus[4].setApduS(1);
			apdus[5].setApduS(1);
			apdus[6].setApduS(1);
			apdus[7].setApduS(1);
			apdus[8].setApduS(1);
			apdus[9].setApduS(1);
			apdus[10].setApduS(1);
			
			for (int i = 0; i < apdus.length; i++) {
				apduCommand.Excute(apdus[i]);
			}		
			String[] resp = new String[10];
			for (int i = 0; i < 10; i++) 
			{
				resp[i] = GlobalMethod.getPaymentDateHarbin(apdus[i+1].getResp());
			}	
			int con=0;			
			for(int i=0;i<resp.length;i++)
			{				
				if(!resp[i].equals("InvalidRecords"))con++;
			}
			bReturn=new String[con];
			int k=0;			
			for(int i=0;i<resp.length;i++)
			{				
				if(!resp[i].equals("InvalidRecords"))
				{
					bReturn[k]=resp[i];
					k++;
				}
			}
			apduCommand.CloseCard();
			
			} 
			catch (Exception e) {
			bReturn[0] = "读卡异常,0";
			}
			
			return bReturn;
			
		
	}

	/**
	 * Runs twelve entries: two selects, then ten record reads, which are parsed from responses 2
	 * to 11.
	 */
	public String[] GetPaymentRecordsBeijing() {
		String[] bReturn = new String[10];
		for (int i = 0; i < 10; i++) {
			bReturn[i] = "读卡异常,0";
		}
		try {
			boolean rtn = apduCommand.OpenCard();
			if(!rtn) throw new Exception("读卡异常");

			APDUSTLV[] apdus = new APDUSTLV[12];
			for (int i = 0; i < apdus.length; i++) {
				apdus[i] = new APDUSTLV();
			}
			
			apdus[0].setApdu("00A40000023F00");
			apdus[1].setApdu("00A40000021001");
			apdus[2].setApdu("00B201C417");			
			apdus[3].setApdu("00B202C417");			
			apdus[4].setApdu("00B203C417");			
			apdus[5].setApdu("00B204C417");			
			apdus[6].setApdu("00B205C417");			
			apdus[7].setApdu("00B206C417");			
			apdus[8].setApdu("00B207C417");			
			apdus[9].setApdu("00B208C417");			
			apdus[10].setApdu("00B209C417");	
			apdus[11].setApdu("00B20AC417");	
			
			apdus[0].setApduS(0);
			apdus[1].setApduS(0);
			
			apdus[2].setApduS(1);			
			apdus[3].setApduS(1);
			apdus[4].setApduS(1);
			apdus[5].setApduS(1);
			apdus[6].setApduS(1);
			apdus[7].setApduS(1);
			apdus[8].setApduS(1);
			apdus[9].setApduS(1);
			apdus[10].setApduS(1);
			apdus[11].setApduS(1);
			
			for (int i = 0; i < apdus.length; i++) {
				apduCommand.Excute(apdus[i]);
			}			
			String[] resp = new String[10];
			for (int i = 0; i < 10; i++) 
			{
				resp[i] = GlobalMethod.getPaymentDateBeijing(apdus[i+2].getResp());
			}
			
			int con=0;			
			for(int i=0;i<resp.length;i++)
			{				
				if(!resp[i].equals("InvalidRecords"))con++;
			}
			bReturn=new String[con];
			int k=0;			
			for(int i=0;i<resp.length;i++)
			{				
				if(!resp[i].equals("InvalidRecords"))
				{
					bReturn[k]=resp[i];
					k++;
				}
			}
			apduCommand.CloseCard();
			
			} 
			catch (Exception e) {
			bReturn[0] = "读卡异常,0";		
			}
			
			return bReturn;
						
	}

	/**
	 * Relays one numbered packet of card commands and returns a copy of the packet carrying the
	 * card's responses. The handler is told the packet number before any card work. The card is
	 * opened only on packet 1, so later packets rely on the card staying open from earlier calls.
	 */
	public APDUValue OnlineOperation(APDUValue YKT2Card) {
		int apduNum=0;
		int apduPacNo=0;
		ActivityMain.myHandler.sendEmptyMessage(YKT2Card.getApduPacNo());
		
		APDUValue respValue = new APDUValue(YKT2Card);
		try {
			apduPacNo=respValue.getApduPacNo();
			if (YKT2Card.getApduPacNo() == 1) {
				
				boolean rtn = apduCommand.OpenCard();
				if(!rtn) throw new Exception("读卡异常");	
				
			}
			// getapdu builds the command list from the packet's sequence and count. apduNum tracks
			// the index that is running, for the failure string.
			APDUSTLV[] apdus = GlobalMethod.getapdu(YKT2Card.getApduSeq(), YKT2Card.getApduNo());
			for (int i = 0; i < apdus.length; i++) {
				apduNum=i;
				apduCommand.Excute(apdus[i]);
			}
			String strresps = GlobalMethod.getresp(apdus);
			respValue.setApduSeq(strresps);
			// The length is in bytes, taken as half the hex length. For example, a 20-character
			// response gives 10.
			respValue.setApduPackLen(strresps.length() / 2);
			
			// last packet (or the second one for Chongqing cards): close and report the new balance
			if ((respValue.getApduPacNo() == respValue.getPacNum())||((GlobalVar.local==GlobalVar.CHONGQING)&&(respValue.getApduPacNo() == 2))) {
				apduCommand.CloseCard();
				String balance = GetBalance();
				respValue.setApduBlance(balance);
				ActivityMain.myHandler.sendEmptyMessage(-1);
			} else
				if(respValue.getApduPacNo() < respValue.getPacNum()){
					respValue.setApduBlance("0");
				}
			return respValue;
		} catch (Exception e) {
			// For example, a throw on the third command of packet 2 gives "读卡异常_2_2". A failed
			// open on packet 1 gives "读卡异常_1_0".
			respValue.setApduBlance("读卡异常_" + apduPacNo + "_"+ apduNum);
			apduCommand.CloseCard();
		}
		return respValue;
	}

	public void IsTag() {
		
	}

	/**
	 * The constructor's probing relies on this result: a string starting with the failure marker
	 * means the driver did not answer. The card is closed only when the driver's reply is not that
	 * marker, and any exception is turned into the marker.
	 */
	public String GetVersion() {
		String version;
		try {
			apduCommand.OpenCard();
			version = apduCommand.GetVersion();	
			if(!version.startsWith("读卡异常"))
			{
				apduCommand.CloseCard();
			}
		} catch (Exception e) {
			version="读卡异常";
		}
		return version;
	}

	

	/**
	 * Closes the card through the shared driver. This is the same call OnlineOperation makes after
	 * its final packet.
	 */
	public void CloseOperation() {
		apduCommand.CloseCard();		
	}
	

}
