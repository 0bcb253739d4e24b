/*
 * Builds each request URL from API_URL, falling back to a localhost address, adds a path, and
 * returns the raw response body.
 */
package renmeRel;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * Reads the invoicing application's API at API_URL.
 */
public class ClientAPI {
	/**
	 * Returns the body of GET {API_URL}/clients?updated_at={unixTime}: {"data": [clients]}.
	 */
	public static String GetAllClientsSinceLastCheck(long unixTime) throws IOException, InterruptedException {
		return get("/clients?updated_at=" + unixTime);
	}

	/**
	 * The path must begin with a slash. The body is returned whatever the HTTP status, since send
	 * does not check the status.
	 */
	static String get(String path) throws IOException, InterruptedException {
		HttpRequest request = HttpRequest.newBuilder(URI.create(System.getenv().getOrDefault("API_URL", "http://localhost:8000/api/v1") + path)).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
	}
}
