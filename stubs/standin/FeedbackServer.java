/*
 * Stand-in for the feedback server at http://feedback-server.example, written from what ClickOneActivity posts to
 * /saveComments (UserName, Comment, Type) and reads back. It keeps the comments in memory and answers with a line
 * built from the one it stored. stubs/hosts points feedback-server.example at this machine.
 */
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FeedbackServer {
	private static final List<String[]> comments = new ArrayList<>(); // {UserName, Comment, Type}
	private static HttpServer server;

	/** Starts once per JVM on port 80. */
	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		server = HttpServer.create(new InetSocketAddress(80), 0);
		server.createContext("/saveComments", FeedbackServer::save);
		server.start();
	}

	private static void save(HttpExchange exchange) throws IOException {
		Map<String, String> form = GoogleServer.form(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
		String[] saved = { form.get("UserName"), form.get("Comment"), form.get("Type") };
		comments.add(saved);
		GoogleServer.reply(exchange, 200, "Saved " + saved[2] + " #" + comments.size() + " from " + saved[0] + ": " + saved[1]);
	}
}
