/*
 * Holds one client's contact and address fields as plain values. The constructor fixes every field
 * except the UUID, which starts out null and is filled in afterwards through setUUID. Only the
 * getters and toString read the fields back.
 */
package models;

/**
 * A client of the invoicing application, as the listener reads it from the API.
 */
public class Client {
	/**
	 * Boxed, so it may be null; like active, it has no getter here and shows only in toString.
	 */
	private Integer localId;
	private String UUID;
	private String name;
	private String firstname;
	private String phoneNumber;
	private String email;
	private String street;
	private String houseNr;
	private String city;
	private String postalCode;
	private String country;
	private String type;
	/**
	 * A boxed Boolean, so besides true and false it can also be null.
	 */
	private Boolean active;

	public Client(Integer localId, String name, String firstname, String phoneNumber, String email, String street, String houseNr, String city,
			String postalCode, String country, String type, Boolean active) {
		this.localId = localId;
		this.name = name;
		this.firstname = firstname;
		this.phoneNumber = phoneNumber;
		this.email = email;
		this.street = street;
		this.houseNr = houseNr;
		this.city = city;
		this.postalCode = postalCode;
		this.country = country;
		this.type = type;
		this.active = active;
	}

	public String getUUID() {
		return UUID;
	}

	public void setUUID(String UUID) {
		this.UUID = UUID;
	}

	public String getName() {
		return name;
	}

	public String getFirstname() {
		return firstname;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getEmail() {
		return email;
	}

	public String getStreet() {
		return street;
	}

	public String getHouseNr() {
		return houseNr;
	}

	public String getCity() {
		return city;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public String getCountry() {
		return country;
	}

	public String getType() {
		return type;
	}

	/**
	 * Null fields print as the word null, because string concatenation turns a null reference into
	 * "null"; a client whose UUID was never set therefore shows UUID=null.
	 */
	@Override
	public String toString() {
		return "Client [localId=" + localId + ", UUID=" + UUID + ", name=" + name + ", firstname=" + firstname + ", phoneNumber=" + phoneNumber + ", email=" + email
				+ ", street=" + street + ", houseNr=" + houseNr + ", city=" + city + ", postalCode=" + postalCode + ", country=" + country + ", type=" + type
				+ ", active=" + active + "]";
	}
}
