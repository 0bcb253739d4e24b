/*
 * Opens a new RabbitMQ connection for each call and closes it when the call ends. sendMessage
 * publishes XML to every queue bound to the fanout exchange. The two UUID methods build a JSON
 * request, hand it to askUuidService, and read uuid or entity_version from the reply. Errors
 * reported by the service surface as an IOException, and a missing reply as a TimeoutException.
 */
package sender;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

/**
 * Talks to RabbitMQ on RABBITMQ_HOST: publishes messages to the fanout exchange "messages", and
 * asks the UUID service on the queue "uuid-manager" for UUIDs and versions.
 */
public class Sender {
	private static Connection newConnection() throws IOException, TimeoutException {
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost(System.getenv().getOrDefault("RABBITMQ_HOST", "localhost"));
		return factory.newConnection();
	}

	/**
	 * Declaring the durable exchange on every send is idempotent and makes sure it exists. A
	 * fanout exchange ignores the empty routing key.
	 */
	public static void sendMessage(String xml) throws TimeoutException, IOException {
		try(Connection connection = newConnection(); Channel channel = connection.createChannel()) {
			channel.exchangeDeclare("messages", BuiltinExchangeType.FANOUT, true);
			channel.basicPublish("messages", "", null, xml.getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * The enum arguments go into the JSON as given. The reply must carry a uuid string, or
	 * getString throws.
	 */
	public static String createUuidRecord(String messageType, int sourceId, Helper.EntityType entityType, Helper.SourceType source) throws IOException, TimeoutException {
		JSONObject request = new JSONObject().put("action", "create").put("messageType", messageType).put("source", source).put("source_id", sourceId).put("entity_type", entityType);
		return askUuidService(request).getString("uuid");
	}

	public static int updateUuidRecordVersion(String messageType, Helper.SourceType source, String uuid) throws IOException, TimeoutException {
		JSONObject request = new JSONObject().put("action", "update").put("messageType", messageType).put("source", source).put("uuid", uuid);
		return askUuidService(request).getInt("entity_version");
	}

	/**
	 * Sends the request to the UUID service and waits up to 10 seconds for the reply with its
	 * correlation id; a reply with an error is thrown as an IOException.
	 */
	private static JSONObject askUuidService(JSONObject request) throws IOException, TimeoutException {
		try(Connection connection = newConnection(); Channel channel = connection.createChannel()) {
			// A server-named, exclusive, auto-deleting queue, so it disappears together with this
			// connection.
			String replyQueue = channel.queueDeclare().getQueue();
			String correlationId = UUID.randomUUID().toString();
			// Holds a single reply. Replies with another correlation id are skipped, and a second
			// matching reply is dropped because offer does not block.
			BlockingQueue<String> replies = new ArrayBlockingQueue<String>(1);
			channel.basicConsume(replyQueue, true, (consumerTag, delivery) -> {
				if(correlationId.equals(delivery.getProperties().getCorrelationId())) {
					replies.offer(new String(delivery.getBody(), StandardCharsets.UTF_8));
				}
			}, consumerTag -> {});
			// The consumer is registered before publishing, so even a fast reply cannot reach a
			// queue that nobody is watching.
			AMQP.BasicProperties properties = new AMQP.BasicProperties.Builder().correlationId(correlationId).replyTo(replyQueue).build();
			channel.basicPublish("", "uuid-manager", properties, request.toString().getBytes(StandardCharsets.UTF_8));
			String reply = replies.poll(10, TimeUnit.SECONDS);
			if(reply == null) {
				throw new TimeoutException("No reply from the UUID service within 10 seconds");
			}
			JSONObject response = new JSONObject(reply);
			if(response.has("error")) {
				throw new IOException(response.getString("error"));
			}
			return response;
		}
		catch(InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
	}
}
