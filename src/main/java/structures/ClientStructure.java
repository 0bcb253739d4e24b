/*
 * A field-access JAXB bean that is written only through setters and read only by the marshaller;
 * each field becomes a child element named after it. Strings left unset are null and produce no
 * element. The primitives entityVersion and active always appear, as 0 and false when never set.
 */
package structures;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The user that the listener publishes, marshalled as the body of a user message.
 */
@XmlRootElement(name = "user")
@XmlAccessorType(XmlAccessType.FIELD)
public class ClientStructure {
	private String userUUID;
	/**
	 * Holds the version that the UUID service answered; the listener tests read it back as a
	 * number.
	 */
	private long entityVersion;
	private boolean active;
	private String firstName;
	private String lastName;
	private String email;
	private String phoneNumber;
	private String street;
	private String houseNr;
	private String city;
	private String postalCode;
	private String country;
	private String company;
	private String type;
	/**
	 * Kept as text, so the marshaller writes it exactly as the caller formatted it.
	 */
	private String timestamp;

	public void setUserUUID(String userUUID) {
		this.userUUID = userUUID;
	}

	public void setEntityVersion(long entityVersion) {
		this.entityVersion = entityVersion;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public void setHouseNr(String houseNr) {
		this.houseNr = houseNr;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
}
