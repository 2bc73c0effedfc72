/*
 * Builds SOAP 1.1 envelopes for five operations of a remote SMS web service and posts them over
 * HTTP. The operations are sending messages, looking up status by id or by time range, fetching
 * replies, and checking the balance. Each public method escapes its fields with xmlEscape, swaps
 * the plain password for its MD5 hex digest, and passes the envelope and a SOAPAction value from
 * SmsProperty to execute. execute looks up the endpoint through SmsProperty.getSoapFullUrl on
 * every call, writes the body as UTF-8 and returns the response text. The class holds no state, so
 * calls need no particular order.
 */
package com.welrimex.api;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * sms link client
 */
public class SmsClient {

	/**
	 * 发送短信方法
	 * 
	 * @param username 短信发送的用户账号
	 * @param password 短信发送的用户密码
	 * @param message 短信内容
	 * @param target 短信发送的号码，多个号码以逗号分隔
	 * @param ext 端口号
	 * @param send_time 定时发送时间
	 * @return 服务端响应内容
	 * @throws Exception
	 */
	public static StringBuffer sendsms(String username, String password, String message,
			String target, String ext, String send_time) throws Exception {

		// The password is hashed first and the digest then escaped, so the server receives only
		// the 32-character hex MD5. Every caller value goes through xmlEscape, so a < or & typed
		// into the message cannot break the envelope's structure.
		String soapStr = new StringBuilder()
				.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:yc=\"http://yc\" xmlns:xsd=\"http://yc/xsd\">")
				.append(" <soapenv:Header/>")
				.append("<soapenv:Body><yc:sendsms><yc:username>")
				.append(xmlEscape(username)).append("</yc:username>").append("<yc:password>")
				.append(xmlEscape(EncoderPwdByMd5(password))).append("</yc:password>")
				.append("<yc:_SendRequset>")
				.append("<xsd:ext>").append(xmlEscape(ext)).append("</xsd:ext>")
				.append("<xsd:message>").append(xmlEscape(message)).append("</xsd:message>")
				.append("<xsd:send_time>").append(xmlEscape(send_time)).append("</xsd:send_time>")
				.append("<xsd:target>").append(xmlEscape(target)).append("</xsd:target>")
				.append("</yc:_SendRequset>").append("</yc:sendsms>")
				.append("</soapenv:Body>").append("</soapenv:Envelope>").toString();
		
		// The SOAPAction header names the same operation as the body element, here sendsms.
		return execute(SmsProperty.SOAPAction_sendsms, soapStr);
	}

	//ID获取短信状态 
	public static StringBuffer getStatusById(String username, String password, String id, 
			String offset,String mr) throws Exception {
		// Null or empty paging values fall back to offset 0 and mr 1000, so a call with both
		// omitted sends <yc:offset>0</yc:offset><yc:mr>1000</yc:mr>.
		if(offset==null || offset.length()==0) 
			offset="0";
		if(mr==null || mr.length()==0)
			mr="1000";
		
		String soapStr = new StringBuilder()
				.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:yc=\"http://yc\">")
				.append("<soapenv:Header/>")
				.append("<soapenv:Body><yc:getStatusById><yc:username>")
				.append(xmlEscape(username)).append("</yc:username>").append("<yc:password>")
				.append(xmlEscape(EncoderPwdByMd5(password))).append("</yc:password>")
				.append("<yc:id>").append(xmlEscape(id)).append("</yc:id>")
				.append("<yc:offset>").append(xmlEscape(offset)).append("</yc:offset>")
				.append("<yc:mr>").append(xmlEscape(mr)).append("</yc:mr>")
				.append("</yc:getStatusById>").append("</soapenv:Body>")
				.append("</soapenv:Envelope>").toString();
		return execute(SmsProperty.SOAPAction_getStatusById, soapStr);
	}

	//通过时间获取指定状态短信
	public static StringBuffer getStatusByTime(String username, String password, String phoneNum,
			String startTime,String endTime, String offset,String mr) throws Exception {
		if(offset==null || offset.length()==0) 
			offset="0";
		if(mr==null || mr.length()==0)
			mr="1000";
		
		String soapStr = new StringBuilder()
				.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:yc=\"http://yc\">")
				.append("<soapenv:Header/>")
				.append("<soapenv:Body><yc:getStatusByTime><yc:username>")
				.append(xmlEscape(username)).append("</yc:username>").append("<yc:password>")
				.append(xmlEscape(EncoderPwdByMd5(password))).append("</yc:password>")
				.append("<yc:phoneNum>").append(xmlEscape(phoneNum)).append("</yc:phoneNum>")
				.append("<yc:startTime>").append(xmlEscape(startTime)).append("</yc:startTime>")
				.append("<yc:endTime>").append(xmlEscape(endTime)).append("</yc:endTime>")
				.append("<yc:offset>").append(xmlEscape(offset)).append("</yc:offset>")
				.append("<yc:mr>").append(xmlEscape(mr)).append("</yc:mr>")
				.append("</yc:getStatusByTime>").append("</soapenv:Body>")
				.append("</soapenv:Envelope>").toString();
		return execute(SmsProperty.SOAPAction_getStatusByTime, soapStr);
	}

	//通过时间获取回复短信
	public static StringBuffer getReplyByTime(String username, String password, String phoneNum,
			String extNum,String startTime,String endTime, 
			String offset,String mr) throws Exception {
		if(offset==null || offset.length()==0) 
			offset="0";
		if(mr==null || mr.length()==0)
			mr="1000";
		
		String soapStr = new StringBuilder()
				.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:yc=\"http://yc\">")
				.append("<soapenv:Header/>")
				.append("<soapenv:Body><yc:getReplyByTime><yc:username>")
				.append(xmlEscape(username)).append("</yc:username>").append("<yc:password>")
				.append(xmlEscape(EncoderPwdByMd5(password))).append("</yc:password>")
				.append("<yc:phoneNum>").append(xmlEscape(phoneNum)).append("</yc:phoneNum>")
				.append("<yc:extNum>").append(xmlEscape(extNum)).append("</yc:extNum>")
				.append("<yc:startTime>").append(xmlEscape(startTime)).append("</yc:startTime>")
				.append("<yc:endTime>").append(xmlEscape(endTime)).append("</yc:endTime>")
				.append("<yc:offset>").append(xmlEscape(offset)).append("</yc:offset>")
				.append("<yc:mr>").append(xmlEscape(mr)).append("</yc:mr>")
				.append("</yc:getReplyByTime>").append("</soapenv:Body>")
				.append("</soapenv:Envelope>").toString();
		return execute(SmsProperty.SOAPAction_getReplyByTime, soapStr);
	}

	//获取余额
	public static StringBuffer checkBalance(String username, String password) throws Exception {
		// The balance query carries only the two credential fields, so there are no defaults to
		// fill in.
		String soapStr = new StringBuilder()
				.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:yc=\"http://yc\">")
				.append("<soapenv:Header/>")
				.append("<soapenv:Body><yc:checkBalance><yc:username>")
				.append(xmlEscape(username)).append("</yc:username>").append("<yc:password>")
				.append(xmlEscape(EncoderPwdByMd5(password))).append("</yc:password>")
				.append("</yc:checkBalance>").append("</soapenv:Body>")
				.append("</soapenv:Envelope>").toString();
		return execute(SmsProperty.SOAPAction_checkBalance, soapStr);
	}

	// 模拟SoapUI 发送POST
	private static StringBuffer execute(String SOAPAction, String soapStr) throws Exception {
		//获取完整url
		String soapUrl = SmsProperty.getSoapFullUrl();
		// 构造URL 
		URL url = new URL(soapUrl);
		// 创建连接 
		URLConnection httpConn = url.openConnection();
		// Caching is turned off so every query goes to the server, and output must be enabled
		// before getOutputStream is called or URLConnection refuses to give a stream.
		httpConn.setUseCaches(false);
		httpConn.setDoOutput(true);
		httpConn.setDoInput(true);
		// 设置发送HTTP请求信息
		httpConn.setRequestProperty("Content-Length", String.valueOf(soapStr.getBytes("UTF-8").length));
		// Content-Type and SOAPAction come from SmsProperty, and the utf-8 charset declared there
		// matches the encoding used to write the body.
		httpConn.setRequestProperty("Content-Type", SmsProperty.Content_Type);
		httpConn.setRequestProperty("SOAPAction", SOAPAction);

		// 写入消息主体 
		OutputStream os = httpConn.getOutputStream();
		// The writer must stay UTF-8 to agree with the Content-Length taken from
		// soapStr.getBytes("UTF-8"). A Chinese character is 3 bytes in UTF-8, so any other charset
		// would send a body whose length differs from the header.
		OutputStreamWriter osw = new OutputStreamWriter(os, "utf-8");
		try {
			osw.write(soapStr);
			osw.flush();
		} finally {
			// Closing the writer also closes the connection's output stream, which finishes the
			// request body before the response is read.
			osw.close();
		}

		// 读取响应消息信息
		InputStream is = httpConn.getInputStream();
		InputStreamReader isr = new InputStreamReader(is, "UTF-8");
		BufferedReader in = new BufferedReader(isr);
		String inputLine;
		StringBuffer response = new StringBuffer();
		
		try {
			// readLine strips line terminators, so a multi-line response comes back joined into
			// one line with no separators.
			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
		} finally {
			// Closing the buffered reader also closes the wrapped reader and the connection's
			// input stream.
			in.close();
		}

		// The caller gets the raw SOAP response XML, because nothing here parses it or checks it
		// for a fault element.
		return response;
	}

	/**
	 * 将密码做MD5加密
	 * 
	 * @param plainText 原始密码
	 * @return 32位小写十六进制MD5
	 * @throws NoSuchAlgorithmException
	 * @throws UnsupportedEncodingException 
	 */
	private static final String EncoderPwdByMd5(String plainText)
			throws NoSuchAlgorithmException, UnsupportedEncodingException {
		// The digest covers the UTF-8 bytes of the password, so a given password always produces
		// the same hash.
		byte[] b = MessageDigest.getInstance("MD5").digest(plainText.getBytes("UTF-8"));
		// BigInteger with signum 1 reads the 16 bytes as a positive number, and %032x pads on the
		// left with zeros. A digest whose first byte is 0x0a would print as only 31 hex digits
		// without padding; the padding restores the leading 0 so the result is always 32 lowercase
		// characters.
		return String.format("%032x", new BigInteger(1, b));
	}

	// 转义XML特殊字符，null原样返回
	private static String xmlEscape(String value) {
		// A null value stays null, and StringBuilder.append then writes the four letters null into
		// the element.
		if (value == null)
			return null;
		// & must be replaced first, or the & that &lt; introduces would be escaped again and turn
		// < into &amp;lt;.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

}
