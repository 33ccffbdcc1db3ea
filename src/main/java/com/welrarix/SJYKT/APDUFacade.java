/*
 * Exposes card queries and the online top-up exchange to a WebView page through
 * @JavascriptInterface methods. It turns APDUService results into display strings, JSON arrays or
 * HTML error pages, and any card reply starting with 读卡异常 is replaced by noCardMsg. ApduOnline
 * runs a loop: it takes the <boco> block from the page-supplied XML or from the last server reply,
 * parses it with getTagValue into an APDUValue, lets APDUService run it against the card, and
 * posts the response fields back until the server answers with a redirect. Every error path
 * reports as "XML" plus a page from GetOnlineErrorXML, which also sets GlobalVar.backSign.
 */
package com.welrarix.SJYKT;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.welrarix.apdu.APDUService;
import com.welrarix.apdu.APDUValue;
import com.welrarix.apdu.GlobalVar;
import com.google.gson.Gson;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class APDUFacade {

	/**
	 * Constructing this reads a string resource, so GlobalVar.activity must already be set.
	 */
	APDUService apduservice = new APDUService();
	/**
	 * Resolved once per instance when the object is built; the card query methods return this text
	 * in place of any error reply.
	 */
	String noCardMsg = GlobalVar.activity.getResources().getString(R.string.noCardMsg);
	
	@JavascriptInterface
	public void UPPay(String tn) {
		// Passes tn to the main activity unchanged.
		ActivityMain.activitymain.UPPay(tn);
	}
	
	/**
	 * Returns the uppercase hex MD5 of "SIM" for the SIM reader, otherwise of "SD". Returns ""
	 * if MD5 is unavailable.
	 */
	@JavascriptInterface
	public String GetAppSign(){
		String sign="";
		String signMsg="";
		if(GlobalVar.devicename == GlobalVar.SIM) sign = "SIM";
		else sign = "SD";
		try {
			// Example: for the SD reader this digests the two characters of "SD" and returns 32
			// uppercase hex characters.
			signMsg = convert(sign); 
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return signMsg;
	}

	@JavascriptInterface
	public void SetBackSign() {
		// GetOnlineErrorXML calls this too, so building any online error page also raises the
		// shared flag.
		GlobalVar.backSign = true;
	}

	@JavascriptInterface
	public String GetCardNo() {
		String cardNo = apduservice.GetCardNo();
		// The star is appended before the check, so an error reply is still recognised by its
		// prefix and then replaced entirely by noCardMsg.
		cardNo=cardNo +"★";
		if (cardNo.startsWith("读卡异常"))
			cardNo = noCardMsg;
		return cardNo;
	}

	@JavascriptInterface
	public String GetBalance() {
		String balance = apduservice.GetBalance();
		// Only a successful balance gets the 元 suffix; an error reply is replaced without it.
		if (balance.startsWith("读卡异常"))
			balance = noCardMsg;
		else
			balance = balance + "元";
		return balance;
	}

	@JavascriptInterface
	public String GetCardCsn() {
		String cardCsn = apduservice.GetCardCsn();
		if (cardCsn.startsWith("读卡异常"))
			cardCsn = noCardMsg;
		return cardCsn;
	}

	@JavascriptInterface
	public String GetPaymentRecords() {
		ArrayList<String[]> paymentRecords = new ArrayList<String[]>();
		String[] records = apduservice.GetPaymentRecords();
		// Only the first entry is inspected: an empty array, a null first entry or a first entry
		// with the error prefix each yields a single two-cell placeholder row.
		if (records.length == 0)
			paymentRecords.add(new String[] { "无消费记录！", "" });
		else if (records[0] == null)
			paymentRecords.add(new String[] { "读卡异常", "" });
		else if(records[0].startsWith("读卡异常"))
			paymentRecords.add(new String[] { "读卡异常", "" });
		else {
			for (int i = 0; i < records.length; i++) {
				// Each record is expected as "time,amount"; the two cells are prefixed in place
				// and kept as one row.
				String[] record = records[i].split(",");
				record[0] = "消费时间：" + record[0];
				record[1] = "消费金额：" + record[1]+"元";
				Log.v("record=", record[0] + record[1]);
				paymentRecords.add(record);
			}
		}
		Gson gson = new Gson();
		// Gson writes the rows as a JSON array of string arrays, e.g. [["无消费记录！",""]] for a card
		// with no records.
		return gson.toJson(paymentRecords);
	}

	/**
	 * For Beijing, each record needs four comma-separated fields; otherwise it needs two. A
	 * leading all-zero date is treated as having no records.
	 */
	@JavascriptInterface
	public String GetRechangeRecords() {
		ArrayList<String[]> rechangeRecords = new ArrayList<String[]>();
		String[] records = apduservice.GetRechangeRecords();
		// Placeholder rows here have three cells, unlike the two-cell rows in GetPaymentRecords.
		if (records.length == 0)
			rechangeRecords.add(new String[] { "无圈存记录！", "", "" });
		else if (records[0] == null)
			rechangeRecords.add(new String[] { "读卡异常", "", "" });
		else if(records[0].startsWith("读卡异常"))
			rechangeRecords.add(new String[] { "读卡异常", "", "" });
		else if(records[0].startsWith("2000年00月00日"))
			rechangeRecords.add(new String[] { "无圈存记录", "", "" });
		else {
			for (int i = 0; i < records.length; i++) {
				String[] record = records[i].split(",");
				record[0] = "圈存日期：" + record[0];
				if(GlobalVar.local == GlobalVar.BEIJING)
				{
					record[1] = "圈存前金额：" + record[1]+"元";
					record[2] = "圈存后金额：" + record[2]+"元";
					record[3] = "交易金额：" + record[3]+"元";
				}else{
					record[1] = "交易金额：" + record[1]+"元";
				}
				rechangeRecords.add(record);
			}
		}
		Gson gson = new Gson();
		String getrechangeRecords = gson.toJson(rechangeRecords);
		return getrechangeRecords;
	}
	
	@JavascriptInterface
	public ArrayList<String> ApduOnline(String cookies,String xml) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException, IOException
	{
		// The result starts as the reader-error page, so a loop that ends on a redirect carrying
		// no Location header still returns that page.
		ArrayList<String> apduOnlineResult = new ArrayList<String>();
		apduOnlineResult.add("XML");
		apduOnlineResult.add(GetOnlineErrorXML("读卡异常"));
		
		String httpUrl = null;
		// Any region other than Harbin or Chongqing uses the Beijing endpoint.
		if(GlobalVar.local == GlobalVar.HARBIN)
			httpUrl = GlobalVar.activity.getResources().getString(R.string.heb_apduurl);
		else if(GlobalVar.local == GlobalVar.CHONGQING)
			httpUrl = GlobalVar.activity.getResources().getString(R.string.cq_apduurl);
		else
			httpUrl = GlobalVar.activity.getResources().getString(R.string.bj_apduurl);
		HttpPost httpRequest = new HttpPost(httpUrl);
		// 使用NameValuePair来保存要传递的Post参数
	
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		HttpParams httpParameters = new BasicHttpParams();
		// Both timeouts are string resources parsed as milliseconds; a non-numeric value throws
		// NumberFormatException here, before the try block, so it escapes this method without an
		// error page and without the finally block.
		int conTime = Integer.parseInt(GlobalVar.activity.getResources().getString(R.string.conTime));
		HttpConnectionParams.setConnectionTimeout(httpParameters,conTime);
		int soTime = Integer.parseInt(GlobalVar.activity.getResources().getString(R.string.soTime));
		HttpConnectionParams.setSoTimeout(httpParameters, soTime);
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
		SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
		Scheme sch = new Scheme("https", socketFactory, 443);
		httpclient.getConnectionManager().getSchemeRegistry().register(sch);
		try {
			HttpResponse httpResponse = null;
			// Starting with status 200 and no response makes the first pass parse the xml argument
			// instead of a server reply.
			int sta = HttpStatus.SC_OK;

			// redirects are not followed; the Location header is returned to the caller
			httpclient.setRedirectHandler(new RedirectHandler() {
				public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
					response.getStatusLine().getStatusCode();
					return null;
				}
				public boolean isRedirectRequested(HttpResponse httpResponse, HttpContext httpContext) {
					return false;
				}
			});

			// Each pass is one card round trip plus one post; the loop exits normally only on a
			// 301, 302, 303 or 307 reply, while any other non-200 status returns an error page.
			while (sta != HttpStatus.SC_MOVED_PERMANENTLY && sta != HttpStatus.SC_MOVED_TEMPORARILY && sta != HttpStatus.SC_SEE_OTHER && sta != HttpStatus.SC_TEMPORARY_REDIRECT) {
				if (sta == HttpStatus.SC_OK) {
					String strResult="";
					if (httpResponse == null) {
						strResult = xml;
					} else {
						strResult = EntityUtils.toString(httpResponse.getEntity());
					}
					
					// A reply without a <boco> block is treated as a page to show and is returned
					// whole under "XML".
					String[] boco = IsAPDUXML(strResult);
					if(boco[0] != "0")
					{
						apduOnlineResult.set(0, "XML");
						apduOnlineResult.set(1, boco[1]);
						return apduOnlineResult;
					}
					strResult = boco[1];
					
					// parsersXML returns null when a numeric tag is missing or not an integer,
					// which ends the exchange through the exception below.
					APDUValue apduValue = parsersXML(strResult);
					if (apduValue == null) {
						throw new Exception("没有获得APDU数据");
					}
					// GlobalVar.pacNum holds a display word. "3" maps to 三, or 二 for Chongqing;
					// any other value maps to 四.
					if(getTagValue(strResult,"pacNum").equals("3"))
					{
						GlobalVar.pacNum = "三";
						if(GlobalVar.CHONGQING == GlobalVar.local) {
							GlobalVar.pacNum = "二";
						}
					}
					else
					{
						GlobalVar.pacNum="四";
					}
					// APDUService runs the parsed packet against the card; its apduBalance field
					// also carries the reader-error prefix on failure.
					APDUValue apduresp = apduservice.OnlineOperation(apduValue);
					if(apduresp.getApduBalance().startsWith("读卡异常"))
						throw new Exception(noCardMsg + apduresp.getApduBalance());
					// The response is posted only while apduPacNo does not exceed pacNum; with
					// pacNum 3, packet 3 is still posted and packet 4 is not.
					if (apduresp.getApduPacNo() <= apduresp.getPacNum()) {
						params.clear();
						params.add(new BasicNameValuePair("commSeq", apduresp.getCommSeq()));
						params.add(new BasicNameValuePair("tradeType", apduresp.getTradeType()));
						params.add(new BasicNameValuePair("pacNum", String.valueOf(apduresp.getPacNum())));
						params.add(new BasicNameValuePair("apduPacNo", String.valueOf(apduresp.getApduPacNo())));
						params.add(new BasicNameValuePair("txnAmt", apduresp.getTxnAmt()));
						params.add(new BasicNameValuePair("apduNo", String.valueOf(apduresp.getApduNo())));
						params.add(new BasicNameValuePair("apduPackLen", String.valueOf(apduresp.getApduPackLen())));
						params.add(new BasicNameValuePair("apduSeq", apduresp.getApduSeq()));
						params.add(new BasicNameValuePair("cardCsn", apduresp.getCardCsn()));
						params.add(new BasicNameValuePair("phyType", String.valueOf(apduresp.getPhyType())));
						params.add(new BasicNameValuePair("orderId", apduresp.getOrderId()));
						params.add(new BasicNameValuePair("bgUrl", apduresp.getBgUrl()));
						params.add(new BasicNameValuePair("pageUrl", apduresp.getPageUrl()));
						params.add(new BasicNameValuePair("txnType", apduresp.getTxnType()));
						params.add(new BasicNameValuePair("reserved", apduresp.getReserved()));
						params.add(new BasicNameValuePair("mchntid", apduresp.getMchntId()));
						params.add(new BasicNameValuePair("currencyId", apduresp.getCurrencyId()));
						params.add(new BasicNameValuePair("cardNo", apduresp.getCardNo()));
						params.add(new BasicNameValuePair("apduBalance", apduresp.getApduBalance()));
						// addInfo is exchanged only for Chongqing, matching parsersXML.
						if (GlobalVar.CHONGQING == GlobalVar.local) {
							params.add(new BasicNameValuePair("addInfo", apduresp.getAddInfo()));
						}
					
						// The form is sent as UTF-8, and the page's cookie string is forwarded
						// unchanged on every post.
						HttpEntity httpentity = new UrlEncodedFormEntity(params, "utf-8");
						httpRequest.setEntity(httpentity);
						httpRequest.setHeader("cookie", cookies);
						String user_agent = Build.MODEL + "," + "Android " + Build.VERSION.RELEASE;
						httpRequest.setHeader("USER-AGENT", user_agent);
						httpRequest.setHeader("accept-charset", "utf-8");

						httpResponse = httpclient.execute(httpRequest);
						// Pauses one second after each response before its status is read.
						Thread.sleep(1000);
						sta = httpResponse.getStatusLine().getStatusCode();
					}
				}else{
						apduOnlineResult.set(0, "XML");
						String err = "服务器错误，错误代码：" + String.valueOf(sta);
						apduOnlineResult.set(1, GetOnlineErrorXML(err));
					return apduOnlineResult;
				}
			}
			// Here httpResponse is the redirect reply; if it has several Location headers, the
			// last one is returned as "URL".
			Header header[] = httpResponse.getAllHeaders();
			for (int i = 0; i < header.length; i++) {
				if ("Location".equals(header[i].getName())) {
					apduOnlineResult.set(0, "URL");
					apduOnlineResult.set(1, header[i].getValue());
				}
			}

			return apduOnlineResult;
		} catch (ClientProtocolException e) {
			// localMsg keeps the last matching frame in the array, which is the outermost call
			// made from this file.
			StackTraceElement[] stes = e.getStackTrace();
			String localMsg = "";
			for (int i = 0; i < stes.length; i++) {
				if(stes[i].getFileName().indexOf("APDUFacade")>=0)localMsg = stes[i].toString();
			}		
			// The entry is appended to APDUError.log in app-private storage, keyed by a
			// "yyyy-MM-dd HH:mm:ss" timestamp; Properties.store also writes a comment line and a
			// date line on each call.
			Properties properties = new Properties();
			SimpleDateFormat ft = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
			String dt = ft.format(new Date(System.currentTimeMillis()));
			properties.setProperty(dt, "ClientProtocolException," + e.getMessage()+","+localMsg);
			// If writing the log throws IOException, it propagates out of ApduOnline instead of
			// returning the error page, though the finally block still runs.
			FileOutputStream stream = GlobalVar.activity.openFileOutput("APDUError.log", Context.MODE_APPEND); 
			properties.store(stream, "");
			stream.close();
			
			apduOnlineResult.set(0, "XML");
			apduOnlineResult.set(1, GetOnlineErrorXML(e.getMessage()));
			return apduOnlineResult;
		} catch (IOException e) {
			// ClientProtocolException is a subclass of IOException, so it has to be caught first
			// for its own log label to apply.
			StackTraceElement[] stes = e.getStackTrace();
			String localMsg = "";
			for (int i = 0; i < stes.length; i++) {
				if(stes[i].getFileName().indexOf("APDUFacade")>=0)localMsg = stes[i].toString();
			}		
			Properties properties = new Properties();
			SimpleDateFormat ft = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
			String dt = ft.format(new Date(System.currentTimeMillis()));
			properties.setProperty(dt, "IOException,"+e.getMessage()+","+localMsg);
			FileOutputStream stream = GlobalVar.activity.openFileOutput("APDUError.log", Context.MODE_APPEND); 
			properties.store(stream, "");
			stream.close();
			
			apduOnlineResult.set(0, "XML");
			apduOnlineResult.set(1, GetOnlineErrorXML(e.getMessage()));
			return apduOnlineResult;
		} catch (Exception e)// 其他错误
		{
			// Catches the exceptions thrown above for missing APDU data and reader errors, and the
			// InterruptedException from Thread.sleep.
			StackTraceElement[] stes = e.getStackTrace();
			String localMsg = "";
			for (int i = 0; i < stes.length; i++) {
				if(stes[i].getFileName().indexOf("APDUFacade")>=0)localMsg = stes[i].toString();
			}		
			Properties properties = new Properties();
			SimpleDateFormat ft = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
			String dt = ft.format(new Date(System.currentTimeMillis()));
			properties.setProperty(dt, "Exception,"+e.getMessage()+","+localMsg);
			FileOutputStream stream = GlobalVar.activity.openFileOutput("APDUError.log", Context.MODE_APPEND); 
			properties.store(stream, "");
			stream.close();
			
			Log.e("APDUFacade", String.valueOf(e.getMessage()));
			apduOnlineResult.set(0, "XML");
			apduOnlineResult.set(1, GetOnlineErrorXML(e.getMessage()));
			return apduOnlineResult;
		} finally {
			// Runs on every exit from the try block, so the activity handler gets message -1 and
			// the connection manager is shut down whether the exchange succeeded or not.
			ActivityMain.myHandler.sendEmptyMessage(-1);
			httpclient.getConnectionManager().shutdown();
		}
	}
		

	/**
	 * Each tag is looked up on its own in the <boco> block. A missing numeric tag gives an empty
	 * string that Integer.valueOf rejects, which nulls the whole result, while a missing string
	 * tag just becomes "".
	 */
	private APDUValue parsersXML(String xml) {
		APDUValue apduValue = new APDUValue();
		try {
			apduValue.setApduNo(Integer.valueOf(getTagValue(xml, "apduNo")));
			
			apduValue.setApduPackLen(Integer.valueOf(getTagValue(xml,"apduPackLen")));
			apduValue.setApduPacNo(Integer.valueOf(getTagValue(xml, "apduPacNo")));
			apduValue.setApduSeq(getTagValue(xml, "apduSeq"));
			apduValue.setCardCsn(getTagValue(xml, "cardCsn"));
			apduValue.setCommSeq(getTagValue(xml, "commSeq"));
			apduValue.setPacNum(Integer.valueOf(getTagValue(xml, "pacNum")));
			apduValue.setPhyType(Integer.valueOf(getTagValue(xml, "phyType")));
			apduValue.setTradeType(getTagValue(xml, "tradeType"));
			apduValue.setTxnAmt(getTagValue(xml, "txnAmt"));
			apduValue.setOrderId(getTagValue(xml, "orderId"));
			apduValue.setBgUrl(getTagValue(xml, "bgUrl"));
			apduValue.setTxnType(getTagValue(xml, "txnType"));
			apduValue.setReserved(getTagValue(xml, "reserved"));
			apduValue.setMchntId(getTagValue(xml, "mchntid"));
			apduValue.setPageUrl(getTagValue(xml, "pageUrl"));
			apduValue.setCurrencyId(getTagValue(xml, "currencyId"));
			apduValue.setCardNo(getTagValue(xml, "cardNo"));
			if(GlobalVar.CHONGQING == GlobalVar.local)
			{
				apduValue.setAddInfo(getTagValue(xml, "addInfo"));
			}
		} catch (Exception e) {
			apduValue = null;
		}
		return apduValue;
	}

	/**
	 * Returns a pair: "0" plus the last <boco>…</boco> span when one exists, otherwise "1" plus
	 * the input. The +7 is the length of "</boco>", so the closing tag is kept; if that tag is
	 * absent, substring throws and the pair carries a fixed message instead.
	 */
	private String[] IsAPDUXML(String xml)
	{
		String[] result = new String[2];
		try {
			int startindex = xml.lastIndexOf("<boco>");
			int endindex = xml.lastIndexOf("</boco>");
			if (startindex >= 0) {
				result[0] = "0";
				result[1] = xml.substring(startindex, endindex + 7);
			}else{
				result[0] = "1";
				result[1] = xml;
			}
		} catch (Exception e) {
			result[0] = "1";
			result[1] = "搜寻BOCO页签异常！";
		}
		return result;
	}
	
	/**
	 * Uses the first opening and closing tag and returns the text between them. Example: for
	 * "<boco><pacNum>3</pacNum></boco>" and tag pacNum, startindex is 6 and the result is
	 * substring(14, 15), "3". A tag at index 0 counts as absent, and a missing closing tag yields
	 * "".
	 */
	private String getTagValue(String xml, String tag) {
		String startstr = "<" + tag + ">";
		String endstr = "</" + tag + ">";
		String result = "";
		try {
			int startindex = xml.indexOf(startstr);
			int endindex = xml.indexOf(endstr);
			if (startindex > 0) {
				result = xml.substring(startstr.length() + startindex, endindex);
			} else {
				result = "";
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * A null info, as from an exception without a message, appears as the text "null".
	 */
	private String GetOnlineErrorXML(String info) {
		SetBackSign();
		String errorXML;
		errorXML = "<html><head></head><body>";
		errorXML += "<div style=\"text-align:center\">提示：操作异常</div>";
		errorXML += "<div style=\"text-align:center\"> " + info + "</div>";
		errorXML += "</body></html>";
		return errorXML;
	}
	
	/**
	 * getBytes uses the platform default charset, which gives the same bytes for the ASCII values
	 * passed by GetAppSign.
	 */
	public String convert(String text )throws NoSuchAlgorithmException {
		
		MessageDigest md = MessageDigest.getInstance("MD5") ;
		md.update(text.getBytes()) ; 
		return bytesToHexString(md.digest());
		}

	/**
	 * Each byte is masked to 0..255 and padded to two digits, so 0x0A becomes "0A" and -1 becomes
	 * "FF"; the output is twice as long as the input.
	 */
	public final static String bytesToHexString(byte[] bytes)
	{
		StringBuffer sb = new StringBuffer(bytes.length);
		String sTemp;
		for (int i = 0; i < bytes.length; i++) {
			sTemp = Integer.toHexString(0xFF & bytes[i]);
			if (sTemp.length() < 2)
				sb.append(0);
			sb.append(sTemp.toUpperCase());
		}
		return sb.toString();

		}
	 
}
