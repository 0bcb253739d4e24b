/*
 * Fills a fresh message tree on each call and marshals it with one JAXB context, which is created
 * on the first call and kept in a static field. With field access, the XML element names come from
 * the Java field names. The output is therefore a message holding a header (messageType,
 * description, sender) and a body (user).
 */
package sender;

import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.eclipse.persistence.jaxb.JAXBContextFactory;

import structures.ClientStructure;

/**
 * Builds the XML messages that Sender publishes: a header with the message type, a description
 * and the sender, and a body with the entity.
 */
public class Helper {
	private static JAXBContext context;

	public enum EntityType { Responsible }

	public enum SourceType { Facturatie }

	@XmlAccessorType(XmlAccessType.FIELD)
	static class Header {
		String messageType;
		String description;
		SourceType sender;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	static class Body {
		ClientStructure user;
	}

	@XmlRootElement(name = "message")
	@XmlAccessorType(XmlAccessType.FIELD)
	static class Message {
		Header header = new Header();
		Body body = new Body();
	}

	public static String getXmlForUser(String messageType, String description, SourceType source, ClientStructure user) throws JAXBException {
		Message message = new Message();
		message.header.messageType = messageType;
		message.header.description = description;
		message.header.sender = source;
		message.body.user = user;
		// A JAXBContext is costly to build, so it is reused. A Marshaller is made per call because
		// marshallers are not meant to be shared between threads.
		if(context == null) {
			context = JAXBContextFactory.createContext(new Class[] { Message.class }, null);
		}
		Marshaller marshaller = context.createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		StringWriter xml = new StringWriter();
		marshaller.marshal(message, xml);
		return xml.toString();
	}
}
