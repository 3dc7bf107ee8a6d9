/*
 * Stand-in for Box, for the tests only: a small in-memory Box on localhost (port picked by the system)
 * with one account and only the calls that BoxNetServiceOperation makes.
 */
package box;

import com.sun.net.httpserver.*;

import org.json.*;

import java.io.IOException;
import java.net.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.*;

import static java.nio.charset.StandardCharsets.*;

public class BoxServer {

	public class Item {
		public String id = String.valueOf(next++), name, parent;
		public byte[] data;	// null for a folder
		Date modified = new Date();

		Item(String parent, String name, byte[] data) {
			this.parent = parent;
			this.name = name;
			this.data = data;
			items.put(id, this);
		}
	}

	public final Map<String, Item> items = new LinkedHashMap<>();
	private final Map<String, String> tokens = new HashMap<>();	// access token -> its refresh token
	private final String login, password;
	private final HttpServer server;
	private int next;

	public BoxServer(String login, String password) throws IOException {
		this.login = login;
		this.password = password;
		new Item(null, "All Files", null);	// the root, id 0
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized String add(String parent, String name, byte[] data) {
		return new Item(parent, name, data).id;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		Object answer;
		try {
			answer = answer(exchange);
		} catch (Exception e) {
			answer = 400;
		}
		byte[] body = answer instanceof Integer ? null : answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(UTF_8);
		// Every answer with a body goes out as 200, while Box answers 201 when it creates a
		// folder, uploads a file or copies an item.
		exchange.sendResponseHeaders(body == null ? (Integer) answer : 200, body == null ? -1 : body.length);
		if (body != null)
			exchange.getResponseBody().write(body);
		exchange.close();
	}

	// a JSONObject or bytes to send with 200, or a bare status
	private Object answer(HttpExchange exchange) throws Exception {
		String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		byte[] raw = exchange.getRequestBody().readAllBytes();
		boolean multipart = type.startsWith("multipart/");
		Map<String, String> fields = new HashMap<>();	// a form's, or a multipart's in ISO-8859-1
		Matcher field = Pattern.compile(multipart ? "name=\"(\\w+)\".*?\r\n\r\n(.*?)\r\n--" + Pattern.quote(type.replaceAll(".*boundary=", ""))
				: "([^&=]+)=([^&]*)", Pattern.DOTALL).matcher(new String(raw, ISO_8859_1));
		while (field.find())
			fields.put(field.group(1), multipart ? field.group(2) : URLDecoder.decode(field.group(2), "UTF-8"));
		if (path.equals("/oauth2/revoke")) {
			tokens.remove(fields.get("token"));
			return 200;
		}
		// Grants a token without checking client_id and client_secret, which the Box token
		// endpoint requires.
		if (path.equals("/oauth2/token")) {
			boolean granted = "password".equals(fields.get("grant_type"))
					? login.equals(fields.get("username")) && password.equals(fields.get("password"))
					: tokens.values().remove(fields.get("refresh_token"));
			if (!granted)
				return 400;
			String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
			tokens.put(access, refresh);
			return new JSONObject().put("access_token", access).put("refresh_token", refresh);
		}
		String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		if (!tokens.containsKey(auth.replace("Bearer ", "")))
			return 401;

		String[] p = path.split("/");	// "", "2.0", kind, id, action
		if (p[2].equals("users"))
			return new JSONObject().put("login", login);
		Item item = null;	// none for a new folder or file
		if (p.length > 3 && !p[3].equals("content")) {
			item = items.get(p[3]);
			if (item == null || (item.data == null) != p[2].equals("folders"))
				return 404;
		}
		String action = method + (p.length == 5 ? " " + p[4] : "");
		if (action.equals("GET items")) {
			List<Item> children = children(item.id);
			int limit = Integer.parseInt(exchange.getRequestURI().getQuery().replaceAll(".*limit=(\\d+).*", "$1"));
			JSONArray entries = new JSONArray();
			for (Item child : children.subList(0, Math.min(limit, children.size())))
				entries.put(json(child));
			return new JSONObject().put("entries", entries).put("total_count", children.size());
		}
		if (action.equals("GET content"))
			return item.data;
		// Deletes a folder with all its content whatever the recursive query says, unlike Box,
		// which refuses a non-empty folder unless recursive=true is given.
		if (action.equals("DELETE")) {
			remove(item);
			return 204;
		}
		JSONObject json = new JSONObject(new String(multipart ? fields.get("attributes").getBytes(ISO_8859_1) : raw, UTF_8));
		String name = json.optString("name", item == null ? "" : item.name);
		String parent = json.has("parent") ? json.getJSONObject("parent").getString("id") : item.parent;
		Object error = check(action.equals("POST copy") ? null : item, name, parent);
		if (error != null)
			return error;
		if (action.equals("POST copy"))
			return json(copy(item, parent, name));
		if (item == null)
			item = new Item(parent, name, null);
		item.name = name;
		item.parent = parent;
		if (!multipart)
			return json(item);
		item.data = fields.get("file").getBytes(ISO_8859_1);
		return new JSONObject().put("entries", new JSONArray().put(json(item)));
	}

	// null when the name may go into that folder
	private Object check(Item self, String name, String parentId) {
		Item parent = items.get(parentId);
		if (name.isEmpty())
			return 400;
		if (parent == null || parent.data != null)
			return 404;
		for (Item item : children(parentId))
			if (item != self && item.name.equals(name))
				return 409;
		return null;
	}

	private List<Item> children(String id) {
		List<Item> children = new ArrayList<>();
		for (Item item : items.values())
			if (id.equals(item.parent))
				children.add(item);
		return children;
	}

	private Item copy(Item item, String parent, String name) {
		List<Item> children = children(item.id);
		Item copy = new Item(parent, name, item.data);
		for (Item child : children)
			copy(child, copy.id, child.name);
		return copy;
	}

	private void remove(Item item) {
		items.remove(item.id);
		for (Item child : children(item.id))
			remove(child);
	}

	private static JSONObject json(Item item) throws Exception {
		return new JSONObject().put("type", item.data == null ? "folder" : "file").put("id", item.id).put("name", item.name)
				.put("size", item.data == null ? 0 : item.data.length)
				.put("modified_at", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(item.modified));
	}
}
