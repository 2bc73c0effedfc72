/*
 * Builds SOAP 1.1 envelopes for five SMS service operations (sending, status by message id, status
 * by time range, replies by time range and balance), posts each one over HTTP and returns the raw
 * response text. Each public method escapes its text fields, replaces the password with its MD5
 * hex digest, logs the envelope with the password masked, and then hands it to execute with the
 * matching SOAPAction from SmsProperty. The execute method resolves the endpoint through
 * SmsProperty.getSoapFullUrl on every call, writes the body as UTF-8 and collects the reply. All
 * methods are static and share no mutable state.
 */
package com.welrimex.api;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 
 * @类功能描述 短信服务接口请求
 */
public class SmsClient {

	/**
	 * 
	 * @方法描述 短信服务  发送短信方法WebService
	 * @param username
	 * @param password
	 * @param ext
	 * @return
	 * @throws Exception
	 */
	public static StringBuffer sendsms(String username, String password,
			String message, String target, String ext, String send_time)
			throws Exception {

		// Fields nested in _SendRequset use the xsd namespace declared on the envelope. Each text
		// value passes through escapeXml, so a message such as a<b is sent as a&lt;b. A null
		// argument appears as the literal text null.
		String soapStr = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:yc=\"http://yc\" xmlns:xsd=\"http://yc/xsd\"> <soapenv:Header/>" 
			      + "<soapenv:Body>"
			      + "<yc:sendsms>"
				  + "<yc:username>" + escapeXml(username) + "</yc:username>"
				  + "<yc:password>" + EncoderPwdByMd5(password) + "</yc:password>"
				  + "<yc:_SendRequset>"
			      + "<xsd:ext>" + escapeXml(ext) + "</xsd:ext>"
			      + "<xsd:message>" + escapeXml(message) + "</xsd:message>"
			      + "<xsd:send_time>" + escapeXml(send_time) + "</xsd:send_time>"
                  + "<xsd:target>" + escapeXml(target) + "</xsd:target>"
			      + "</yc:_SendRequset>"
			      + "</yc:sendsms>" 
			      + "</soapenv:Body>" 
			      + "</soapenv:Envelope>";
		// The envelope is printed with its password element masked, so the digest does not reach
		// the console here.
		System.out.println(maskPassword(soapStr));
		return execute(SmsProperty.SOAPAction_sendsms, soapStr);
	}

	/**
	 ** 
	 * @方法描述 短信服务  获取状态方法WebService,根据短信ID获取状态
	 * @param username
	 * @param password
	 * @param id
	 * @param offset
	 * @param mr
	 * @return
	 * @throws Exception
	 */
	public static StringBuffer getStatusById(String username, String password,
			String id, String offset, String mr) throws Exception {

		// Null or empty paging values fall back to offset 0 and mr 1000, so passing "" builds the
		// same request as passing "0" and "1000".
		if (offset == null || offset.length() == 0) {
			offset = "0";
		}
		if (mr == null || mr.length() == 0) {
			mr = "1000";
		}

		String soapStr = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:yc=\"http://yc\">"
				+ "<soapenv:Header/>"
				+ "<soapenv:Body>"
				+ "<yc:getStatusById>"
				+ "<yc:username>"
				+ escapeXml(username)
				+ "</yc:username>"
				+ "<yc:password>"
				+ EncoderPwdByMd5(password)
				+ "</yc:password>"
				+ "<yc:id>"
				+ escapeXml(id)
				+ "</yc:id>"
				+ "<yc:offset>"
				+ escapeXml(offset)
				+ "</yc:offset>"
				+ "<yc:mr>" + escapeXml(mr) + "</yc:mr>"
				+ "</yc:getStatusById>"
				+ "</soapenv:Body>"
				+ "</soapenv:Envelope>";
		System.out.println(maskPassword(soapStr));
		return execute(SmsProperty.SOAPAction_getStatusById, soapStr);
	}

	/**
	 * 
	 * @方法描述 短信服务  获取状态方法WebService,根据时间段来获取状态
	 * @param username
	 * @param password
	 * @param phoneNum
	 * @param startTime
	 * @param endTime
	 * @param offset
	 * @param mr
	 * @return
	 * @throws Exception
	 */
	public static StringBuffer getStatusByTime(String username,
			String password, String phoneNum, String startTime, String endTime,
			String offset, String mr) throws Exception {

		// The paging defaults are the same as in getStatusById: offset 0 and mr 1000.
		if (offset == null || offset.length() == 0) {
			offset = "0";
		}
		if (mr == null || mr.length() == 0) {
			mr = "1000";
		}
		String soapStr = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:yc=\"http://yc\">"
				+ "<soapenv:Header/>"
				+ "<soapenv:Body>"
				+ "<yc:getStatusByTime>"
				+ "<yc:username>"
				+ escapeXml(username)
				+ "</yc:username>"
				+ "<yc:password>"
				+ EncoderPwdByMd5(password)
				+ "</yc:password>"
				+ "<yc:phoneNum>"
				+ escapeXml(phoneNum)
				+ "</yc:phoneNum>"
				+ "<yc:startTime>"
				+ escapeXml(startTime)
				+ "</yc:startTime>"
				+ "<yc:endTime>"
				+ escapeXml(endTime)
				+ "</yc:endTime>"
				+ "<yc:offset>"
				+ escapeXml(offset)
				+ "</yc:offset>"
				+ "<yc:mr>"
				+ escapeXml(mr)
				+ "</yc:mr>"
				+ "</yc:getStatusByTime>"
				+ "</soapenv:Body>"
				+ "</soapenv:Envelope>";
		System.out.println(maskPassword(soapStr));
		return execute(SmsProperty.SOAPAction_getStatusByTime, soapStr);
	}

	/**
	 * 
	 * @方法描述 短信服务  获取回复短信状况WebService
	 * @param username
	 * @param password
	 * @param extNum
	 * @param startTime
	 * @param endTime
	 * @param offset
	 * @param mr
	 * @return
	 * @throws Exception
	 */
	public static StringBuffer getReplyByTime(String username,
			String password, String phoneNum, String extNum, String startTime,
			String endTime, String offset, String mr) throws Exception {

		// The paging defaults are the same as in the other query methods: offset 0 and mr 1000.
		if (offset == null || offset.length() == 0) {
			offset = "0";
		}
		if (mr == null || mr.length() == 0) {
			mr = "1000";
		}
		// Both phoneNum and extNum are always sent. An empty string gives an empty element, while
		// null gives the text null.
		String soapStr = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:yc=\"http://yc\">"
				+ "<soapenv:Header/>"
				+ "<soapenv:Body>"
				+ "<yc:getReplyByTime>"
				+ "<yc:username>"
				+ escapeXml(username)
				+ "</yc:username>"
				+ "<yc:password>"
				+ EncoderPwdByMd5(password)
				+ "</yc:password>"
				+ "<yc:phoneNum>"
				+ escapeXml(phoneNum)
				+ "</yc:phoneNum>"
				+ "<yc:extNum>"
				+ escapeXml(extNum)
				+ "</yc:extNum>"
				+ "<yc:startTime>"
				+ escapeXml(startTime)
				+ "</yc:startTime>"
				+ "<yc:endTime>"
				+ escapeXml(endTime)
				+ "</yc:endTime>"
				+ "<yc:offset>"
				+ escapeXml(offset)
				+ "</yc:offset>"
				+ "<yc:mr>" + escapeXml(mr) + "</yc:mr>"
				+ "</yc:getReplyByTime>"
				+ "</soapenv:Body>"
				+ "</soapenv:Envelope>";

		System.out.println(maskPassword(soapStr));
		return execute(SmsProperty.SOAPAction_getReplyByTime, soapStr);
	}

	/**
	 * 
	 * @方法描述 短信服务  用户余额查询WebService
	 * @param username
	 * @param password
	 * @return
	 * @throws Exception
	 */
	public static StringBuffer checkBalance(String username, String password)
			throws Exception {
		// The balance query carries only the credentials.
		String soapStr = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:yc=\"http://yc\">"
				+ "<soapenv:Header/>"
				+ "<soapenv:Body>"
				+ "<yc:checkBalance>"
				+ "<yc:username>"
				+ escapeXml(username)
				+ "</yc:username>"
				+ "<yc:password>"
				+ EncoderPwdByMd5(password)
				+ "</yc:password>"
				+ "</yc:checkBalance>"
				+ "</soapenv:Body>"
				+ "</soapenv:Envelope>";
		System.out.println(maskPassword(soapStr));
		return execute(SmsProperty.SOAPAction_checkBalance, soapStr);
	}

	/**
	 * 
	 * @方法描述 接口请求
	 * @param SOAPAction
	 * @param soapStr
	 * @return
	 * @throws Exception
	 */
	private static StringBuffer execute(String SOAPAction, String soapStr)
			throws Exception {
	
		// The endpoint is resolved on each call by loading config.properties again.
		String soapUrl = SmsProperty.getSoapFullUrl();
		URL url = new URL(soapUrl);
		URLConnection httpConn = url.openConnection();
		httpConn.setUseCaches(false);
		// Output must be enabled before getOutputStream is called, otherwise the connection
		// refuses to take a request body.
		httpConn.setDoOutput(true);
		httpConn.setDoInput(true);

		// 请求体以utf-8写出，长度按字节计算
		httpConn.setRequestProperty("Content-Length",
				Integer.toString(soapStr.getBytes("utf-8").length));
		httpConn.setRequestProperty("Content-Type",
				SmsProperty.Content_Type);
		// The SOAPAction header names the operation for the SOAP 1.1 endpoint and must match the
		// body element, for example urn:sendsms with yc:sendsms.
		httpConn.setRequestProperty("SOAPAction", SOAPAction);
		OutputStream os = httpConn.getOutputStream();
		OutputStreamWriter osw = new OutputStreamWriter(os,"utf-8");
		// Closing the writer completes the request body before the response is read.
		try {
			osw.write(soapStr);
			osw.flush();
		} finally {
			osw.close();
		}

		// getInputStream sends the request and waits for the reply. For an HTTP error status it
		// throws an IOException, which propagates to the caller.
		InputStream is = httpConn.getInputStream();
		InputStreamReader isr = new InputStreamReader(is, "UTF-8");
		BufferedReader in = new BufferedReader(isr);
		String inputLine;
		StringBuffer response = new StringBuffer();
		try {
			// readLine drops line terminators, so a multi-line reply comes back as one string with
			// its lines joined directly. Each line is also echoed to stdout.
			while ((inputLine = in.readLine()) != null) {
				System.out.println(inputLine);
				response.append(inputLine);
			}
		} finally {
			in.close();
		}

		return response;
	}

	/**
	 * 输出请求报文时隐藏密码
	 * 
	 * @param soapStr
	 * @return
	 */
	private static String maskPassword(String soapStr) {
		// The digest is hex only, so [^<]* spans exactly the element content. replaceAll masks
		// every password element, turning a 32-character digest into ******.
		return soapStr.replaceAll("<yc:password>[^<]*</yc:password>",
				"<yc:password>******</yc:password>");
	}

	/**
	 * 转义XML文本中的特殊字符，null原样返回
	 * 
	 * @param value
	 * @return
	 */
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		// The ampersand must be replaced first. Otherwise the entities produced by the later
		// replacements would be escaped again, turning < into &amp;lt;.
		return value.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	/**
	 * 将密码加密
	 * 
	 * @param plainText
	 * @return
	 * @throws UnsupportedEncodingException
	 * @throws NoSuchAlgorithmException
	 */
	private static final String EncoderPwdByMd5(String plainText)
			throws NoSuchAlgorithmException, UnsupportedEncodingException {
		System.out.println("password=******");
		String re_md5 = new String();

		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes with no argument uses the platform default charset, so the digest of a
			// non-ASCII password depends on the JVM's default encoding.
			md.update(plainText.getBytes());
			byte b[] = md.digest();

			int i;

			StringBuffer buf = new StringBuffer("");
			for (int offset = 0; offset < b.length; offset++) {
				// Java bytes are signed, so adding 256 maps -1 to 255, which prints as ff. A value
				// below 16 gets a leading zero, so 10 becomes 0a.
				i = b[offset];
				if (i < 0)
					i += 256;
				if (i < 16)
					buf.append("0");
				buf.append(Integer.toHexString(i));
			}
			// 32位十六进制
			re_md5 = buf.toString();

		} catch (NoSuchAlgorithmException e) {
			// The Java platform is required to provide MD5. If the algorithm were absent, the
			// exception is only printed and an empty string is returned as the digest.
			e.printStackTrace();
		}
		return re_md5;
	}
}
