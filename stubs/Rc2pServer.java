// A stand-in for the rc2p members and payment platform, not the real service: it lets the
// library's calls run. It checks each request's signature, keeps what it is sent in memory and
// answers from that; it takes no payment. Start it from the project root: java stubs/Rc2pServer.java
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;

public class Rc2pServer {
	static final String[] QUESTIONS = {"What is your mother's name?", "Where were you born?", "What was your first school?"};
	static final List<Map<String, String>> records = new ArrayList<>();
	static String appid;
	static String secret;

	public static void main(String[] args) throws Exception {
		Properties app = new Properties();
		try (InputStream in = new FileInputStream("src/main/resources/app.properties")) {
			app.load(in);
		}
		appid = app.getProperty("APPID");
		secret = app.getProperty("SECRET");
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 18089), 0);
		server.createContext("/rc2p/", Rc2pServer::handle);
		server.start();
		System.out.println("rc2p stand-in listening on http://localhost:18089/rc2p/");
	}

	static synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			boolean form = type != null && type.startsWith("application/x-www-form-urlencoded");
			String params = form ? new String(body, StandardCharsets.UTF_8) : ex.getRequestURI().getRawQuery();
			params = params == null ? "" : params;
			int cut = params.indexOf("&access_token=");
			String signed = "http://" + ex.getRequestHeaders().getFirst("Host") + path + "?"
					+ decode(cut < 0 ? params : params.substring(0, cut));
			Map<String, String> fields = new LinkedHashMap<>();
			for (String pair : params.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					// An order form's fields hold the URL's values, which PayService encodes (as returnUrl): decode once more.
					String value = decode(pair.substring(eq + 1));
					fields.put(decode(pair.substring(0, eq)), form ? decode(value) : value);
				}
			}
			if (!appid.equals(fields.remove("appid")) || !md5(secret + signed).equals(fields.remove("access_token"))) {
				answer(ex, 401, "<error>access_token</error>");
				return;
			}
			fields.remove("version");
			String start = fields.remove("start");
			String limit = fields.remove("limit");
			if (!form && body.length > 0) {
				Node child = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new ByteArrayInputStream(body)).getDocumentElement().getFirstChild();
				for (; child != null; child = child.getNextSibling()) {
					if (child.getNodeType() == Node.ELEMENT_NODE) {
						fields.put(child.getNodeName(), decode(child.getTextContent()));
					}
				}
			}

			if ("GET".equals(method) && path.equals("/rc2p/answers")) {
				StringBuilder xml = new StringBuilder("<questions>");
				for (int i = 0; i < QUESTIONS.length; i++) {
					xml.append("<question id=\"").append(i + 1).append("\">").append(escape(QUESTIONS[i])).append("</question>");
				}
				answer(ex, 200, xml.append("</questions>").toString());
				return;
			}
			if ("GET".equals(method) && path.equals("/rc2p/payment/order")) {
				StringBuilder xml = new StringBuilder("<orders>");
				int from = start == null ? 0 : Integer.parseInt(start);
				int to = limit == null ? Integer.MAX_VALUE : from + Integer.parseInt(limit);
				int found = 0;
				for (Map<String, String> r : records) {
					if (r.containsKey("orderId")
							&& within(r.get("date"), fields.get("orderStartDate"), fields.get("orderEndDate"))
							&& within(r.get("tradeDate"), fields.get("tradeStartDate"), fields.get("tradeEndDate"))
							&& found++ >= from && found <= to) {
						xml.append(element("order", r));
					}
				}
				answer(ex, 200, xml.append("</orders>").toString());
				return;
			}

			String key = fields.containsKey("loginName") ? "loginName"
					: fields.containsKey("orderId") ? "orderId" : fields.containsKey("sessionId") ? "sessionId" : null;
			Map<String, String> record = null;
			for (Map<String, String> r : records) {
				if (key != null && fields.get(key).equals(r.get(key))) {
					record = r;
				}
			}
			if (("POST".equals(method) || "PUT".equals(method)) && key != null) {
				if (record == null) {
					record = new LinkedHashMap<>();
					record.put("date", LocalDate.now().toString());
					if (fields.containsKey("orderId")) {
						record.put("status", "unpaid");
					}
					records.add(record);
				}
				record.putAll(fields);
			} else if ("DELETE".equals(method) && record != null) {
				if (fields.size() == 1) {
					records.remove(record);
				} else {
					fields.remove(key);
					record.keySet().removeAll(fields.keySet());
				}
			}
			answer(ex, 200, element("result", record != null ? record : fields));
		} catch (Exception e) {
			answer(ex, 400, "<error>" + escape(String.valueOf(e.getMessage())) + "</error>");
		}
	}

	static boolean within(String value, String from, String to) {
		if (from == null && to == null) {
			return true;
		}
		return value != null && (from == null || value.compareTo(from) >= 0) && (to == null || value.compareTo(to) <= 0);
	}

	static String element(String name, Map<String, String> fields) {
		StringBuilder xml = new StringBuilder("<" + name + ">");
		for (Map.Entry<String, String> f : fields.entrySet()) {
			if (!f.getKey().toLowerCase().endsWith("password")) {
				xml.append("<").append(f.getKey()).append(">").append(escape(f.getValue())).append("</").append(f.getKey()).append(">");
			}
		}
		return xml.append("</").append(name).append(">").toString();
	}

	static void answer(HttpExchange ex, int status, String xml) throws IOException {
		byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	static String decode(String s) throws IOException {
		return URLDecoder.decode(s, "UTF-8");
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String md5(String s) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
