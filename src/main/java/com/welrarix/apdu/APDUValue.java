/*
 * Carries one card transaction's amounts, counters, card identifiers, order and merchant data as
 * twenty fields with getters and setters, and converts them to and from bytes with Java data
 * streams. The copy constructor, initFromBytes and toBytes each walk the full field list, so a new
 * field must appear in all three. The stream order begins with CommSeq and TradeType rather than
 * following the declarations, and that order alone sets the byte layout.
 */
package com.welrarix.apdu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Transaction data passed between components as bytes. initFromBytes and toBytes must list the
 * fields in the same order and types, so a new field has to be added at the same position in both.
 */
public class APDUValue {
	/**
	 * 交易类型:充值或者消费。
	 */
	private String TradeType = "";
	/**
	 * 交易金额。
	 */
	private String TxnAmt = "";
	/**
	 * 交易包数量。
	 */
	private int PacNum = 0;
	/**
	 * 交易APDU数量。
	 */
	private int ApduPacNo = 0;
	/**
	 * 交易APDU序号。
	 */
	private int ApduNo = 0;
	/**
	 * APDU包长。
	 */
	private int ApduPackLen = 0;
	/**
	 * APDU流水号。
	 */
	private String ApduSeq = "";
	/**
	 * 卡片序列号。
	 */
	private String CardCsn = "";
	/**
	 * 物理类型。
	 */
	private int PhyType = 0;
	/**
	 * 账户余额。
	 */
	private String ApduBlance = "";
	/**
	 * 终端流水号。
	 */
	private String CommSeq = "";
	/**
	 * 订单id
	 */
	private String OrderId = "";
	/**
	 * 订单url
	 */
	private String BgUrl = "";

	/**
	 * The seven fields from TxnType onward come after BgUrl in both stream methods, in declaration
	 * order.
	 */
	private String TxnType="";

	private String Reserved="";

	private String MchntId="";

	private String PageUrl="";

	private String CurrencyId="";

	private String CardNo="";

	private String AddInfo="";

	/**
	 * Copies every field through the getters of clone, so the new object holds the same String
	 * references and int values. A null clone throws NullPointerException.
	 */
	public APDUValue(APDUValue clone) {
		super();
		CommSeq = clone.getCommSeq();
		TradeType = clone.getTradeType();
		PacNum = clone.getPacNum();
		ApduPacNo = clone.getApduPacNo();
		TxnAmt = clone.getTxnAmt();
		ApduNo = clone.getApduNo();
		ApduPackLen = clone.getApduPackLen();
		ApduSeq = clone.getApduSeq();
		CardCsn = clone.getCardCsn();
		PhyType = clone.getPhyType();
		ApduBlance = clone.getApduBalance();
		OrderId = clone.getOrderId();
		BgUrl = clone.getBgUrl();
		TxnType=clone.getTxnType();
		Reserved= clone.getReserved();
		MchntId = clone.getMchntId();
		PageUrl = clone.getPageUrl();
		CurrencyId = clone.getCurrencyId();
		CardNo = clone.getCardNo();
		AddInfo = clone.getAddInfo();
	}

	/**
	 * Leaves every String at "" and every int at 0, so toBytes works at once.
	 */
	public APDUValue() {
		super();
	}

	public APDUValue(byte[] rec) {
		super();
		initFromBytes(rec);
	}

	public String getOrderId() {
		return this.OrderId;
	}

	public void setOrderId(String OrderNumber) {
		this.OrderId = OrderNumber;
	}

	public String getBgUrl() {
		return this.BgUrl;
	}

	public void setBgUrl(String OrderUrl) {
		this.BgUrl = OrderUrl;
	}

	/**
	 * Each read must match its toBytes position and type. Input that ends early raises an
	 * exception that is only printed: fields read so far take new values, and the rest keep what
	 * they had, which is "" or 0 for an object built by the byte constructor. A null array throws
	 * before the try.
	 */
	public void initFromBytes(byte[] rec) {
		ByteArrayInputStream bais = new ByteArrayInputStream(rec);
		DataInputStream dis = new DataInputStream(bais);

		try {
			this.CommSeq = dis.readUTF();
			this.TradeType = dis.readUTF();
			this.PacNum = dis.readInt();
			this.ApduPacNo = dis.readInt();
			this.TxnAmt = dis.readUTF();
			this.ApduNo = dis.readInt();
			this.ApduPackLen = dis.readInt();
			this.ApduSeq = dis.readUTF();
			this.CardCsn = dis.readUTF();
			this.PhyType = dis.readInt();
			this.ApduBlance = dis.readUTF();
			this.OrderId = dis.readUTF();
			this.BgUrl = dis.readUTF();
			this.TxnType=dis.readUTF();
			this.Reserved= dis.readUTF();
			this.MchntId= dis.readUTF();
			this.PageUrl=dis.readUTF();
			this.CurrencyId=dis.readUTF();
			this.CardNo=dis.readUTF();
			this.AddInfo=dis.readUTF();
		} catch (Exception ex1) {
			ex1.printStackTrace();
		}
	}

	/**
	 * Each String becomes a 2-byte length plus modified UTF-8 and each int 4 bytes. With all
	 * defaults that is 15 x 2 + 5 x 4 = 50 bytes, and TxnAmt "100" makes it 53. If a setter stored
	 * null, writeUTF throws, and the method prints the trace and returns null.
	 */
	public byte[] toBytes() {
		byte[] data = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		try {
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			dos.writeUTF(this.CommSeq);
			dos.writeUTF(this.TradeType);
			dos.writeInt(this.PacNum);
			dos.writeInt(this.ApduPacNo);
			dos.writeUTF(this.TxnAmt);
			dos.writeInt(this.ApduNo);
			dos.writeInt(this.ApduPackLen);
			dos.writeUTF(this.ApduSeq);
			dos.writeUTF(this.CardCsn);
			dos.writeInt(this.PhyType);
			dos.writeUTF(this.ApduBlance);
			dos.writeUTF(this.OrderId);
			dos.writeUTF(this.BgUrl);
			dos.writeUTF(this.TxnType);
			dos.writeUTF(this.Reserved);
			dos.writeUTF(this.MchntId);
			dos.writeUTF(this.PageUrl);
			dos.writeUTF(this.CurrencyId);
			dos.writeUTF(this.CardNo);
			dos.writeUTF(this.AddInfo);

			data = baos.toByteArray();
			baos.close();
			dos.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return data;
	}

	public int getApduNo() {
		return ApduNo;
	}

	public void setApduNo(int val) {
		ApduNo = val;
	}

	public int getApduPacNo() {
		return ApduPacNo;
	}

	public void setApduPacNo(int val) {
		ApduPacNo = val;
	}

	public int getApduPackLen() {
		return ApduPackLen;
	}

	public void setApduPackLen(int val) {
		ApduPackLen = val;
	}

	public String getApduSeq() {
		return ApduSeq;
	}

	public void setApduSeq(String val) {
		ApduSeq = val;
	}

	public String getCardCsn() {
		return CardCsn;
	}

	public void setCardCsn(String val) {
		CardCsn = val;
	}

	public String getCommSeq() {
		return CommSeq;
	}

	public void setCommSeq(String val) {
		CommSeq = val;
	}

	/**
	 * Returns ApduBlance. The matching setter is setApduBlance, spelled differently from this
	 * getter.
	 */
	public String getApduBalance() {
		return ApduBlance;
	}

	public void setApduBlance(String val) {
		ApduBlance = val;
	}

	public int getPacNum() {
		return PacNum;
	}

	public void setPacNum(int val) {
		PacNum = val;
	}

	public int getPhyType() {
		return PhyType;
	}

	public void setPhyType(int val) {
		PhyType = val;
	}

	public String getTradeType() {
		return TradeType;
	}

	public void setTradeType(String val) {
		TradeType = val;
	}

	public String getTxnAmt() {
		return TxnAmt;
	}

	public void setTxnAmt(String val) {
		TxnAmt = val;
	}

	public void setTxnType(String txnType) {
		this.TxnType = txnType;
	}

	public String getTxnType() {
		return TxnType;
	}

	public void setReserved(String reserved) {
		this.Reserved = reserved;
	}

	public String getReserved() {
		return Reserved;
	}

	public void setMchntId(String mchntId) {
		this.MchntId = mchntId;
	}

	public String getMchntId() {
		return MchntId;
	}

	public void setPageUrl(String pageUrl) {
		this.PageUrl = pageUrl;
	}

	public String getPageUrl() {
		return PageUrl;
	}

	public void setCurrencyId(String currencyId) {
		this.CurrencyId = currencyId;
	}

	public String getCurrencyId() {
		return CurrencyId;
	}

	public void setAddInfo(String addInfo) {
		this.AddInfo = addInfo;
	}

	public void setCardNo(String cardNo) {
		this.CardNo = cardNo;
	}

	public String getCardNo() {
		return CardNo;
	}

	public String getAddInfo() {
		return AddInfo;
	}
}
