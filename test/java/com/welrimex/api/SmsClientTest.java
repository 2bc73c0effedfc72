/*
 * Tests SmsClient against a YcServer on localhost. A new server is started before each test on the
 * soapPort from config.properties and stopped after it, so every test begins with balance 10, no
 * records and a first send id of 1. Each test calls one SmsClient operation and checks the XML it
 * returns, either with a regex field lookup or with substring checks. Send times and query windows
 * come from time(), relative to the clock at run time, and use the seconds-level pattern the stub
 * parses.
 */
package com.welrimex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.YcServer;

/**
 * 001与002共用的测试：每个用例在config.properties的端口上启动替身服务YcServer
 */
public class SmsClientTest {

	static final String USER = "demo";
	static final String PASS = "s3cretPass";

	private YcServer server;
	private int port;

	@Before
	public void startServer() throws Exception {
		Properties p = new Properties();
		// The resource name is relative to SmsProperty's package, so config.properties must sit
		// beside that class on the classpath.
		p.load(SmsProperty.class.getResourceAsStream("config.properties"));
		port = Integer.parseInt(p.getProperty("soapPort"));
		server = new YcServer(port, USER, PASS, 10);
		server.start();
	}

	@After
	public void stopServer() {
		// Stopping frees the port so the next test's server can bind to it again.
		server.stop();
	}

	/**
	 * Returns the text of the first element with this name, or null when there is none; the
	 * pattern stops at any '<', so it only reads elements with no markup inside.
	 */
	private static String field(CharSequence response, String name) {
		Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(response);
		return m.find() ? m.group(1) : null;
	}

	/**
	 * Formats the local time offsetSeconds from now in the pattern the stub parses; for example,
	 * 3600 gives one hour ahead and -60 one minute ago.
	 */
	private static String time(long offsetSeconds) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + offsetSeconds * 1000));
	}

	@Test
	public void soapFullUrlComesFromConfig() {
		// The path must match the context on which the stub serves SOAP.
		assertEquals("http://localhost:" + port + "/axis2/services/yc.ycHttpSoap11Endpoint/", SmsProperty.getSoapFullUrl());
	}

	@Test
	public void sendsmsToTwoNumbers() throws Exception {
		StringBuffer r = SmsClient.sendsms(USER, PASS, "hello", "13800000000,13900000000", "01", "");
		assertEquals("0", field(r, "code"));
		// Id 1 holds because each test gets a new server whose ids start at 1.
		assertEquals("1", field(r, "id"));
		assertEquals("2", field(r, "count"));
	}

	@Test
	public void getStatusById() throws Exception {
		String id = field(SmsClient.sendsms(USER, PASS, "hello", "13800000000,12345", "01", ""), "id");
		String r = SmsClient.getStatusById(USER, PASS, id, "0", "10").toString();
		assertTrue(r, r.contains("<phone>13800000000</phone><status>DELIVRD</status>"));
		// 12345 is not 1 followed by ten digits, so the stub marks it UNDELIV, while the valid
		// number sent just now counts as DELIVRD.
		assertTrue(r, r.contains("<phone>12345</phone><status>UNDELIV</status>"));
	}

	@Test
	public void getStatusByTimeOfOneNumber() throws Exception {
		// Scheduled an hour ahead, so the stub reports WAITING; the window from a minute ago to
		// two hours ahead covers it, and the phone filter leaves out the other number.
		SmsClient.sendsms(USER, PASS, "later", "13800000000,13900000000", "01", time(3600));
		String r = SmsClient.getStatusByTime(USER, PASS, "13900000000", time(-60), time(7200), "0", "10").toString();
		assertTrue(r, r.contains("<phone>13900000000</phone><status>WAITING</status>"));
		assertFalse(r, r.contains("13800000000"));
	}

	@Test
	public void getReplyByTime() throws Exception {
		// Simulates a handset reply through the stub's /reply endpoint; %20 is decoded to a space,
		// which is why the check expects 'yes please'.
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port
				+ "/reply?phone=13800000000&ext=01&message=yes%20please").openConnection();
		assertEquals(200, c.getResponseCode());
		String r = SmsClient.getReplyByTime(USER, PASS, "13800000000", "01", time(-60), time(60), "0", "10").toString();
		assertTrue(r, r.contains("<phone>13800000000</phone><ext>01</ext><message>yes please</message>"));
	}

	@Test
	public void checkBalanceAfterSending() throws Exception {
		SmsClient.sendsms(USER, PASS, "hello", "13800000000,13900000000", "01", "");
		// Each number costs one unit: 10 minus 2 leaves 8.
		assertEquals("8", field(SmsClient.checkBalance(USER, PASS), "balance"));
	}

	@Test
	public void concurrentCallsEachGetTheirOwnAnswer() throws Exception {
		// Two threads run 100 balance checks, with the right password at even indexes and a wrong
		// one at odd indexes, so an answer delivered to the wrong call shows up as a mismatched
		// code.
		ExecutorService pool = Executors.newFixedThreadPool(2);
		List<Future<String>> codes = new ArrayList<Future<String>>();
		for (int i = 0; i < 100; i++) {
			final String pass = i % 2 == 0 ? PASS : "wrong";
			codes.add(pool.submit(() -> field(SmsClient.checkBalance(USER, pass), "code")));
		}
		pool.shutdown();
		for (int i = 0; i < 100; i++)
			assertEquals(i % 2 == 0 ? "0" : "1", codes.get(i).get());
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		assertEquals("1", field(SmsClient.checkBalance(USER, "wrong"), "code"));
	}

	@Test
	public void balanceTooLowSendsNothing() throws Exception {
		// Eleven numbers against a balance of 10 give code 2, and the stub refuses before charging
		// or recording anything, so the balance stays 10 and the status query finds no records.
		String r = SmsClient.sendsms(USER, PASS, "hello", "13800000000,13800000001,13800000002,13800000003,"
				+ "13800000004,13800000005,13800000006,13800000007,13800000008,13800000009,13800000010", "01", "").toString();
		assertEquals("2", field(r, "code"));
		assertEquals("10", field(SmsClient.checkBalance(USER, PASS), "balance"));
		assertFalse(SmsClient.getStatusByTime(USER, PASS, "", time(-60), time(60), "0", "10").toString().contains("<record>"));
	}

	@Test
	public void emptyOffsetAndMrFallBackToDefaults() throws Exception {
		String id = field(SmsClient.sendsms(USER, PASS, "hello", "13800000000,13900000000", "01", ""), "id");
		// The stub parses offset and mr as integers and answers code 3 when either is empty, so
		// these checks pass only if the client sends numbers in place of null or empty values.
		assertEquals("0", field(SmsClient.getReplyByTime(USER, PASS, "", "", time(-60), time(60), null, ""), "code"));
		String byId = SmsClient.getStatusById(USER, PASS, id, null, "").toString();
		String byTime = SmsClient.getStatusByTime(USER, PASS, "", time(-60), time(60), "", null).toString();
		for (String r : new String[] { byId, byTime }) {
			assertTrue(r, r.contains("<phone>13800000000</phone>"));
			assertTrue(r, r.contains("<phone>13900000000</phone>"));
		}
	}

	@Test
	public void messageWithXmlCharactersStaysWellFormed() throws Exception {
		// The stub answers with a SOAP fault that has no code element when the request is not
		// well-formed XML, so code 0 requires these characters to be escaped in the request.
		assertEquals("0", field(SmsClient.sendsms(USER, PASS, "a & b < c > \"d\"", "13800000000", "01", ""), "code"));
	}

	@Test
	public void printedOutputNeverHoldsPlainPassword() throws Exception {
		// System.out is swapped for a buffer and restored in finally, so a failing call cannot
		// leave later tests printing into it.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			SmsClient.sendsms(USER, PASS, "hello", "13800000000", "01", "");
			SmsClient.checkBalance(USER, PASS);
		} finally {
			System.setOut(out);
		}
		// Checks the text printed by both calls for the plain password string.
		assertFalse(printed.toString("UTF-8").contains(PASS));
	}
}
