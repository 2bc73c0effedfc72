/*
 * Holds the fixed request settings that SmsClient uses: the content type and one SOAPAction value
 * per operation. It also builds the endpoint URL from the soapUrl and soapPort keys of
 * config.properties.
 */
package com.welrimex.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 类功能描述 短信服务平台地址及其接口地址
 */
public class SmsProperty {

	static String soapUrl = "http://203.0.113.10:8081/axis2/services/yc.ycHttpSoap11Endpoint/";

	static String Content_Type = "text/xml; charset=utf-8";
	static String SOAPAction_sendsms = "urn:sendsms";
	static String SOAPAction_getStatusById = "urn:getStatusById";
	static String SOAPAction_getStatusByTime = "urn:getStatusByTime";
	static String SOAPAction_getReplyByTime = "urn:getReplyByTime";
	static String SOAPAction_checkBalance = "urn:checkBalance";

	/**
	 * 加载properties获取soap接口的url地址
	 * 
	 * @return
	 */
	public static String getSoapFullUrl() {
		Properties p = new Properties();
		// A relative resource name is looked up in this class's package, com/welrimex/api. An
		// IOException during loading is only printed.
		try (InputStream inputStream = SmsProperty.class.getResourceAsStream("config.properties")) {
			p.load(inputStream);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// 配置发送短信端口 http://localhost:8081/axis2/services/yc
		String soapFullUrl = p.getProperty("soapUrl") + ":" + p.getProperty("soapPort")
				+ "/axis2/services/yc.ycHttpSoap11Endpoint/";
		System.out.println("soapFullUrl=" + soapFullUrl);
		return soapFullUrl;
	}

}
