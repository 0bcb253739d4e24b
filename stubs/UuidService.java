// Stand-in for the UUID service, which can't be had here: consumes the queue "uuid-manager" on
// RABBITMQ_HOST and answers Sender's requests to their reply-to queue, keeping its UUIDs in memory.
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;

public class UuidService {
	static final Map<String, JSONObject> records = new HashMap<String, JSONObject>();

	public static void main(String[] args) throws Exception {
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost(System.getenv().getOrDefault("RABBITMQ_HOST", "localhost"));
		Channel channel = factory.newConnection().createChannel();
		channel.queueDeclare("uuid-manager", true, false, false, null);
		channel.basicConsume("uuid-manager", true, (consumerTag, delivery) -> {
			JSONObject reply = answer(new JSONObject(new String(delivery.getBody(), StandardCharsets.UTF_8)));
			AMQP.BasicProperties properties = new AMQP.BasicProperties.Builder().correlationId(delivery.getProperties().getCorrelationId()).build();
			channel.basicPublish("", delivery.getProperties().getReplyTo(), properties, reply.toString().getBytes(StandardCharsets.UTF_8));
		}, consumerTag -> {});
	}

	/** "create" makes a UUID at version 1; "update" raises the version of a known UUID by one. */
	static JSONObject answer(JSONObject request) {
		String action = request.optString("action");
		if(action.equals("create")) {
			JSONObject record = new JSONObject().put("uuid", UUID.randomUUID().toString()).put("entity_version", 1).put("source", request.opt("source"))
					.put("source_id", request.opt("source_id")).put("entity_type", request.opt("entity_type"));
			records.put(record.getString("uuid"), record);
			return record;
		}
		JSONObject record = records.get(request.optString("uuid"));
		if(action.equals("update") && record != null) {
			return record.put("entity_version", record.getInt("entity_version") + 1);
		}
		return new JSONObject().put("error", "unknown action or UUID: " + request);
	}
}
