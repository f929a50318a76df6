/*
 * Stand-in for Google's calendar service at https://www.google.com: ClientLogin, the calendar list feed, event
 * creation and a calendar's event feed, written from what agc.GCall.GDataExtractor.GoogleCalendar sends and
 * MyXMLParser reads. Accounts, tokens, calendars and events live in memory. Its key is the PKCS12 file that the
 * JVM is given as trust store (stubs/google.p12), and stubs/hosts points www.google.com at this machine.
 */
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Imitates Google's ClientLogin and calendar feeds over HTTPS, keeping accounts, tokens, sessions,
 * calendars and events in static maps that start fills once per JVM and handle then reads and
 * changes. A login with a matching email and password gets a token, and the other routes answer
 * 401 unless the Authorization header carries one. Posting an event first answers with a 302 that
 * gives a gsessionid; the retried post then stores the event in the user's first calendar. A
 * calendar's feed lists events sorted by start time, kept by comparing start-time strings with
 * start-min and start-max. form and reply also serve FeedbackServer.
 */
public final class GoogleServer {
	private static final Map<String, String> passwords = new HashMap<>();       // email -> password
	private static final Map<String, List<String>> calendars = new HashMap<>(); // email -> its feed paths
	private static final Map<String, String> names = new HashMap<>();           // feed path -> calendar name
	private static final Map<String, List<String[]>> events = new HashMap<>();  // feed path -> {start, end, title}
	private static final Map<String, String> tokens = new HashMap<>();          // auth token -> email
	private static final Map<String, String> sessions = new HashMap<>();        // gsessionid -> email
	private static HttpsServer server;

	/** Starts once per JVM on port 443; each account is "email:password:Calendar,Calendar". */
	public static synchronized void start(String... accounts) throws Exception {
		if (server != null)
			return;
		for (String account : accounts) {
			String[] parts = account.split(":", 3);
			passwords.put(parts[0], parts[1]);
			calendars.put(parts[0], new ArrayList<>());
			for (String name : parts[2].split(",")) {
				String feed = "/calendar/feeds/c" + names.size() + "/private/full";
				names.put(feed, name);
				events.put(feed, new ArrayList<>());
				calendars.get(parts[0]).add(feed);
			}
		}
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		// Sets up the JDK's TLS tables now: once Robolectric puts Conscrypt first, their first use fails.
		tls.createSSLEngine();
		server = HttpsServer.create(new InetSocketAddress(443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", GoogleServer::handle);
		server.start();
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
		String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
		String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		String user = tokens.get(auth.replace("GoogleLogin auth=", ""));

		if (path.equals("/accounts/ClientLogin")) {
			Map<String, String> login = form(body);
			String password = passwords.get(login.get("Email"));
			if (password == null || !password.equals(login.get("Passwd"))) {
				reply(exchange, 403, "Error=BadAuthentication\n");
				return;
			}
			String token = UUID.randomUUID().toString();
			tokens.put(token, login.get("Email"));
			reply(exchange, 200, "SID=" + UUID.randomUUID() + "\nLSID=" + UUID.randomUUID() + "\nAuth=" + token + "\n");
		} else if (user == null) {
			reply(exchange, 401, "Token invalid\n");
		} else if (path.equals("/calendar/feeds/default/")) {
			StringBuilder feed = feed(user + "'s Calendar List");
			for (String calendar : calendars.get(user))
				feed.append("<entry><title type='text'>").append(names.get(calendar))
						.append("</title><content type='application/atom+xml' src='https://www.google.com")
						.append(calendar).append("'/></entry>\n");
			reply(exchange, 200, feed.append("</feed>").toString());
		} else if (path.equals("/calendar/feeds/default/private/full") && exchange.getRequestMethod().equals("POST")) {
			String session = query.get("gsessionid");
			if (session == null || !user.equals(sessions.get(session))) {
				session = UUID.randomUUID().toString();
				sessions.put(session, user);
				exchange.getResponseHeaders().set("Location", "http://www.google.com" + path + "?gsessionid=" + session);
				reply(exchange, 302, "");
				return;
			}
			String title = find("<title[^>]*>(.*?)</title>", body), start = find("startTime='([^']*)'", body);
			if (title == null || start == null) {
				reply(exchange, 400, "Invalid entry\n");
				return;
			}
			String[] event = { start, find("endTime='([^']*)'", body), title };
			events.get(calendars.get(user).get(0)).add(event);
			reply(exchange, 201, "<entry><title type='text'>" + title + "</title>" + when(event) + "</entry>");
		} else if (calendars.get(user).contains(path) && exchange.getRequestMethod().equals("GET")) {
			String min = query.getOrDefault("start-min", ""), max = query.getOrDefault("start-max", "~");
			StringBuilder feed = feed(names.get(path));
			events.get(path).stream()
					.filter(e -> e[0].compareTo(min) >= 0 && e[0].substring(0, Math.min(19, e[0].length())).compareTo(max) <= 0)
					.sorted(Comparator.comparing(e -> e[0]))
					.forEach(e -> feed.append("<entry><title type='text'>").append(e[2]).append("</title>").append(when(e)).append("</entry>\n"));
			reply(exchange, 200, feed.append("</feed>").toString());
		} else {
			reply(exchange, 404, "Not Found\n");
		}
	}

	private static StringBuilder feed(String title) {
		return new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>\n<feed xmlns='http://www.w3.org/2005/Atom' "
				+ "xmlns:gd='http://schemas.google.com/g/2005'><title type='text'>" + title + "</title>\n");
	}

	private static String when(String[] event) {
		return "<gd:when startTime='" + event[0] + "'" + (event[1] == null ? "" : " endTime='" + event[1] + "'") + "/>";
	}

	private static String find(String regex, String text) {
		Matcher matcher = Pattern.compile(regex, Pattern.DOTALL).matcher(text);
		return matcher.find() ? matcher.group(1) : null;
	}

	static Map<String, String> form(String encoded) {
		Map<String, String> fields = new HashMap<>();
		if (encoded != null)
			for (String pair : encoded.split("&")) {
				String[] field = pair.split("=", 2);
				fields.put(URLDecoder.decode(field[0], UTF_8), field.length > 1 ? URLDecoder.decode(field[1], UTF_8) : "");
			}
		return fields;
	}

	static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
