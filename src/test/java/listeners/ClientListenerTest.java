/*
 * Integration test of the whole client flow. It creates clients through the HTTP API, starts the
 * listener, and then matches the XML it publishes by substring, pulling single elements out with a
 * regular expression. Expected values are checked in the UUID cache through the DAO. The failure
 * test edits that cache directly to force a refused version.
 */
package listeners;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;

import database.UUIDCacheDAO;
import models.UUIDCacheEntry;

/**
 * Runs ClientListener on a daemon thread against the stand-ins, gives the invoicing stand-in its
 * clients over HTTP, and reads what the listener publishes from a queue bound to "messages".
 */
class ClientListenerTest {
	/**
	 * A suffix that keeps this run's emails unique, so await cannot match a client left in the API
	 * by an earlier run.
	 */
	static final String run = String.valueOf(System.currentTimeMillis());
	/**
	 * Appended to by the RabbitMQ consumer thread. Readers must hold its lock while iterating, as
	 * synchronizedList requires.
	 */
	static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
	static int annId, bobId, deeId;

	@BeforeAll
	static void startListener() throws Exception {
		// The queue is bound before the listener starts, because a fanout exchange delivers only
		// to queues that are bound when a message is published.
		Channel channel = new ConnectionFactory().newConnection().createChannel();
		channel.exchangeDeclare("messages", BuiltinExchangeType.FANOUT, true);
		String queue = channel.queueDeclare().getQueue();
		channel.queueBind(queue, "messages", "");
		channel.basicConsume(queue, true, (consumerTag, delivery) -> messages.add(new String(delivery.getBody(), StandardCharsets.UTF_8)), consumerTag -> {});
		// Country id 56 is expected back as Belgium. Cy has empty names and phone but a contact
		// phone, and Zed has a one-word name; both feed the fallback test.
		annId = call("POST", "", "{name: 'Ann Smith', country_id: 56, contacts: [{first_name: Ann, last_name: Smith, email: ann" + run + "}]}");
		bobId = call("POST", "", "{name: 'Bob Smith', contacts: [{first_name: Bob, last_name: Smith, email: bob" + run + "}]}");
		deeId = call("POST", "", "{name: 'Dee Smith', contacts: [{first_name: Dee, last_name: Smith, email: dee" + run + "}]}");
		call("POST", "", "{name: 'Cy Van Dijk', work_phone: '', contacts: [{first_name: '', last_name: '', email: cy" + run + ", phone: '0470'}]}");
		call("POST", "", "{name: Zed, contacts: [{first_name: '', last_name: Zed, email: zed" + run + "}]}");
		Thread listener = new Thread(new ClientListener());
		listener.setDaemon(true);
		listener.start();
	}

	/**
	 * Returns the id field of the JSON reply; a reply without one makes getInt throw, which fails
	 * the caller.
	 */
	static int call(String method, String path, String body) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:8000/api/v1/clients" + path)).method(method, HttpRequest.BodyPublishers.ofString(body)).build();
		return new JSONObject(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body()).getInt("id");
	}

	/** Waits for the first published message that holds every part. */
	static String await(String... parts) throws InterruptedException {
		// 400 rounds of 100 ms give the listener about 40 seconds. The earliest matching message
		// in the list wins.
		for(int i = 0; i < 400; i++) {
			synchronized(messages) {
				for(String message : messages) {
					if(Arrays.stream(parts).allMatch(message::contains)) {
						return message;
					}
				}
			}
			Thread.sleep(100);
		}
		return fail("nothing published with " + Arrays.toString(parts));
	}

	static String field(String message, String name) {
		// The greedy leading .* makes the last such element win. If the element is missing,
		// nothing matches and the whole message comes back, so version would then throw.
		return message.replaceFirst("(?s).*<" + name + ">(.*?)</" + name + ">.*", "$1");
	}

	static long version(String message) {
		return Long.parseLong(field(message, "entityVersion"));
	}

	/** The version of the message published before this one for the same user. */
	static long previousVersion(String message) {
		synchronized(messages) {
			// If the message is not in the list, indexOf gives -1, the loop never runs, and the
			// method ends in fail.
			for(int i = messages.indexOf(message) - 1; i >= 0; i--) {
				if(field(messages.get(i), "userUUID").equals(field(message, "userUUID"))) {
					return version(messages.get(i));
				}
			}
		}
		return fail("no earlier message");
	}

	@Test
	void newClientIsPublishedWithItsUUIDAndCached() throws Exception {
		String message = await("ann" + run);
		String uuid = field(message, "userUUID");
		assertTrue(uuid.matches("[0-9a-f-]{36}"), uuid);
		assertEquals(1, version(message));
		assertEquals("true", field(message, "active"));
		assertEquals("Belgium", field(message, "country"));
		UUIDCacheEntry entry = UUIDCacheDAO.getCacheEntryByUUID(uuid);
		assertEquals(annId, entry.getLocalID());
		assertEquals("User", entry.getEntityType());
		assertEquals("facturatie", entry.getSource());
	}

	/** Changes the client, then checks that it is published under its UUID with the version one higher, as cached. */
	static void publishedAfterChange(String email, String method, String path, String body, String part) throws Exception {
		// Waits for the creation message first, to learn the UUID before the client is changed.
		String uuid = field(await(email), "userUUID");
		call(method, path, body);
		String message = await(email, part);
		assertEquals(uuid, field(message, "userUUID"));
		// For example, a client created at version 1 and then updated must be published at version
		// 2.
		assertEquals(previousVersion(message) + 1, version(message));
		assertEquals(version(message), UUIDCacheDAO.getCacheEntryByUUID(uuid).getEntityVersion());
	}

	@Test
	void updateIsPublishedWithTheNextVersion() throws Exception {
		publishedAfterChange("bob" + run, "PUT", "/" + bobId, "{city: Gent}", "<city>Gent</city>");
	}

	@Test
	void deleteIsPublishedInactiveWithTheVersionOneHigher() throws Exception {
		publishedAfterChange("dee" + run, "DELETE", "/" + deeId, "", "<active>false</active>");
	}

	@Test
	void emptyNamesAndPhoneAreTakenFromTheNameAndTheContact() throws Exception {
		String message = await("cy" + run);
		assertEquals("Cy", field(message, "firstName"));
		assertEquals("Van Dijk", field(message, "lastName"));
		assertEquals("0470", field(message, "phoneNumber"));
		assertEquals("Zed", field(await("zed" + run), "firstName"));
	}

	/** A version that the UUID service refuses is neither cached nor published, and the batch is fetched again until it goes through. */
	@Test
	void failedUpdateAbortsTheBatchUntilItGoesThrough() throws Exception {
		int eveId = call("POST", "", "{name: 'Eve Smith', contacts: [{first_name: Eve, last_name: Smith, email: eve" + run + "}]}");
		// Replaces Eve's cache row with one at version 5 under a UUID the UUID service never
		// issued, so the update that follows the PUT is refused.
		UUIDCacheDAO.deletePurchase(UUIDCacheDAO.getCacheEntryByUUID(field(await("eve" + run), "userUUID")));
		UUIDCacheEntry unknown = new UUIDCacheEntry("unknown" + run, eveId, "User", 5, "facturatie", new Timestamp(System.currentTimeMillis()));
		UUIDCacheDAO.saveCacheEntry(unknown);
		call("PUT", "/" + eveId, "{city: Gent}");
		call("POST", "", "{name: 'Fay Smith', contacts: [{first_name: Fay, last_name: Smith, email: fay" + run + "}]}");
		// After 12 seconds the row must still read 5, showing that the refused version was not
		// written to the cache. Removing the row afterwards lets Fay's message be awaited.
		Thread.sleep(12000);
		assertEquals(5, UUIDCacheDAO.getCacheEntryByLocalID(eveId).getEntityVersion());
		UUIDCacheDAO.deletePurchase(unknown);
		await("fay" + run);
	}
}
