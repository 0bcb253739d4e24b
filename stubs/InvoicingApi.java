// Stand-in for the invoicing application's API, which can't be had here: a small HTTP server on
// port 8000 that holds its clients in memory and serves the calls that ClientAPI and CountriesAPI
// make, plus POST, PUT and DELETE so that a user can give it clients.
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class InvoicingApi {
	// ISO 3166 numeric codes as ids.
	static final Object[][] COUNTRIES = { { 56, "Belgium" }, { 528, "Netherlands" }, { 250, "France" }, { 276, "Germany" }, { 442, "Luxembourg" } };
	static final Map<Integer, JSONObject> clients = new TreeMap<Integer, JSONObject>();

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(8000), 0);
		server.createContext("/api/v1/countries", exchange -> {
			JSONArray data = new JSONArray();
			for(Object[] country : COUNTRIES) {
				data.put(new JSONObject().put("id", country[0]).put("name", country[1]));
			}
			answer(exchange, 200, new JSONObject().put("data", data));
		});
		server.createContext("/api/v1/clients", InvoicingApi::clients);
		server.start();
	}

	static synchronized void clients(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String[] path = exchange.getRequestURI().getPath().split("/");
		if(method.equals("GET")) {
			String query = exchange.getRequestURI().getQuery();
			long since = query == null ? 0 : Long.parseLong(query.replaceFirst(".*updated_at=(\\d+).*", "$1"));
			JSONArray data = new JSONArray();
			for(JSONObject client : clients.values()) {
				if(client.getLong("updated_at") >= since) {
					data.put(client);
				}
			}
			answer(exchange, 200, new JSONObject().put("data", data));
			return;
		}
		String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		JSONObject body = new JSONObject(text.isBlank() ? "{}" : text);
		if(method.equals("POST")) {
			// Like the real API, every field is present: the ones not given are empty.
			JSONObject client = new JSONObject().put("id", clients.size() + 1).put("country_id", 0);
			for(String field : new String[] { "name", "work_phone", "address1", "address2", "city", "postal_code", "private_notes" }) {
				client.put(field, "");
			}
			client.put("contacts", new JSONArray().put(new JSONObject()));
			clients.put(client.getInt("id"), client);
			update(client, body);
			client.put("is_deleted", false);
			answer(exchange, 201, client);
			return;
		}
		JSONObject client = path.length == 5 && path[4].matches("\\d+") ? clients.get(Integer.valueOf(path[4])) : null;
		if(client == null || !(method.equals("PUT") || method.equals("DELETE"))) {
			answer(exchange, 404, new JSONObject().put("error", "no such client or method"));
			return;
		}
		if(method.equals("DELETE")) {
			body = new JSONObject().put("is_deleted", true);
		}
		update(client, body);
		answer(exchange, 200, client);
	}

	/** Replaces the given fields, keeps the contact's fields present, and marks the client updated. */
	static void update(JSONObject client, JSONObject fields) {
		for(String field : fields.keySet()) {
			if(!field.equals("id")) {
				client.put(field, fields.get(field));
			}
		}
		JSONObject contact = client.getJSONArray("contacts").getJSONObject(0);
		for(String field : new String[] { "first_name", "last_name", "email", "phone" }) {
			contact.put(field, contact.optString(field));
		}
		client.put("updated_at", Instant.now().getEpochSecond());
	}

	static void answer(HttpExchange exchange, int status, JSONObject body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
