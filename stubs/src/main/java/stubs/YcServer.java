/*
 * 短信Web服务(yc)的替身：a stand-in for the SMS web service, which cannot be had here.
 * 只在本机为一个账户服务，数据全部保存在内存中，供测试与示例使用。
 * 启动：java -cp stubs/target/classes stubs.YcServer PORT USERNAME PASSWORD BALANCE
 * 模拟手机回复：GET /reply?phone=…&ext=…&message=…
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class YcServer {

	static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss")
			.withResolverStyle(ResolverStyle.STRICT);

	private final HttpServer server;
	private final String username;
	private final String passwordMd5;
	private int balance;
	private int nextId = 1;
	// 每个号码一条状态(id, phone, 发送时间)，每条回复一条(phone, ext, message, 时间)
	private final List<Rec> statuses = new ArrayList<>();
	private final List<Rec> replies = new ArrayList<>();

	private static final class Rec {
		final String id, phone, ext, message;
		final LocalDateTime time;

		Rec(String id, String phone, String ext, String message, LocalDateTime time) {
			this.id = id;
			this.phone = phone;
			this.ext = ext;
			this.message = message;
			this.time = time;
		}
	}

	public YcServer(int port, String username, String password, int balance) throws IOException {
		this.username = username;
		this.passwordMd5 = md5(password);
		this.balance = balance;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/axis2/services/yc.ycHttpSoap11Endpoint/", this::soap);
		server.createContext("/reply", this::reply);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new YcServer(Integer.parseInt(args[0]), args[1], args[2], Integer.parseInt(args[3])).start();
		System.out.println("YcServer listening on localhost:" + args[0]);
	}

	private void reply(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		replies.add(new Rec(null, q.getOrDefault("phone", ""), q.getOrDefault("ext", ""),
				q.getOrDefault("message", ""), now()));
		send(ex, 200, "OK");
	}

	private void soap(HttpExchange ex) throws IOException {
		Element op;
		try (InputStream in = ex.getRequestBody()) {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Element env = f.newDocumentBuilder().parse(in).getDocumentElement();
			Node body = env.getElementsByTagNameNS(SOAP_NS, "Body").item(0);
			op = body == null ? null : firstChild(body);
			if (!SOAP_NS.equals(env.getNamespaceURI()) || !"Envelope".equals(env.getLocalName()) || op == null)
				throw new IllegalArgumentException("not a SOAP envelope");
		} catch (Exception e) {
			send(ex, 500, "<soapenv:Envelope xmlns:soapenv=\"" + SOAP_NS + "\"><soapenv:Body><soapenv:Fault>"
					+ "<faultcode>soapenv:Client</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
					+ "</faultstring></soapenv:Fault></soapenv:Body></soapenv:Envelope>");
			return;
		}
		String name = op.getLocalName();
		send(ex, 200, "<?xml version='1.0' encoding='UTF-8'?><soapenv:Envelope xmlns:soapenv=\"" + SOAP_NS
				+ "\"><soapenv:Body><ns:" + name + "Response xmlns:ns=\"http://yc\"><ns:return>" + answer(name, op)
				+ "</ns:return></ns:" + name + "Response></soapenv:Body></soapenv:Envelope>");
	}

	// 按操作计算返回内容：code 0成功，1用户名或密码错误，2余额不足，3参数错误
	private String answer(String name, Element op) {
		if (!username.equals(field(op, "username")) || !passwordMd5.equals(field(op, "password")))
			return "<code>1</code>";
		try {
			switch (name) {
			case "sendsms":
				return sendsms(field(op, "message"), field(op, "target"), field(op, "ext"), field(op, "send_time"));
			case "getStatusById":
				String id = field(op, "id");
				return statuses(r -> r.id.equals(id), op);
			case "getStatusByTime":
				return statuses(phoneInRange(op), op);
			case "getReplyByTime":
				return replies(op);
			case "checkBalance":
				return "<code>0</code><balance>" + balance + "</balance>";
			default:
				return "<code>3</code>";
			}
		} catch (DateTimeParseException | IllegalArgumentException e) {
			return "<code>3</code>";
		}
	}

	private String sendsms(String message, String target, String ext, String sendTime) {
		if (message.isEmpty() || target.isEmpty())
			return "<code>3</code>";
		LocalDateTime at = sendTime.isEmpty() ? now() : LocalDateTime.parse(sendTime, TIME);
		String[] phones = target.split(",");
		if (balance < phones.length)
			return "<code>2</code>";
		balance -= phones.length;
		int id = nextId++;
		for (String phone : phones)
			statuses.add(new Rec(String.valueOf(id), phone.trim(), ext, message, at));
		return "<code>0</code><id>" + id + "</id><count>" + phones.length + "</count>";
	}

	private String statuses(Predicate<Rec> match, Element op) {
		StringBuilder out = new StringBuilder("<code>0</code>");
		LocalDateTime now = now();
		for (Rec r : page(statuses, match, op)) {
			String status = !r.phone.matches("1\\d{10}") ? "UNDELIV" : r.time.isAfter(now) ? "WAITING" : "DELIVRD";
			out.append("<record><id>").append(r.id).append("</id><phone>").append(escape(r.phone))
					.append("</phone><status>").append(status).append("</status><time>").append(r.time.format(TIME))
					.append("</time></record>");
		}
		return out.toString();
	}

	private String replies(Element op) {
		String ext = field(op, "extNum");
		StringBuilder out = new StringBuilder("<code>0</code>");
		for (Rec r : page(replies, phoneInRange(op).and(r -> ext.isEmpty() || r.ext.equals(ext)), op))
			out.append("<record><phone>").append(escape(r.phone)).append("</phone><ext>").append(escape(r.ext))
					.append("</ext><message>").append(escape(r.message)).append("</message><time>")
					.append(r.time.format(TIME)).append("</time></record>");
		return out.toString();
	}

	// 跳过offset条，最多返回mr条
	private static List<Rec> page(List<Rec> all, Predicate<Rec> match, Element op) {
		int offset = Integer.parseInt(field(op, "offset"));
		int mr = Integer.parseInt(field(op, "mr"));
		return all.stream().filter(match).skip(offset).limit(mr).collect(Collectors.toList());
	}

	// phoneNum(空为任意)且时间在startTime至endTime之间
	private static Predicate<Rec> phoneInRange(Element op) {
		LocalDateTime start = LocalDateTime.parse(field(op, "startTime"), TIME);
		LocalDateTime end = LocalDateTime.parse(field(op, "endTime"), TIME);
		String phone = field(op, "phoneNum");
		return r -> (phone.isEmpty() || r.phone.equals(phone)) && !r.time.isBefore(start) && !r.time.isAfter(end);
	}

	private static LocalDateTime now() {
		return LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
	}

	// 按本地名取字段文本，缺少时为空串
	private static String field(Element op, String name) {
		Node n = op.getElementsByTagNameNS("*", name).item(0);
		return n == null ? "" : n.getTextContent();
	}

	private static Element firstChild(Node parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				return (Element) n;
		return null;
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String md5(String s) {
		try {
			byte[] b = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, b));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void send(HttpExchange ex, int status, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(status, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}
}
