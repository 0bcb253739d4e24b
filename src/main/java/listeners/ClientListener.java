/*
 * Polls ClientAPI every ten seconds for clients changed since the stored Client check time and
 * sends each one as a user message. For each client, the JSON is mapped to a Client and the UUID
 * cache is looked up by local id. One of three paths then runs. A client with no cache entry gets
 * a new UUID from Sender and version 1. An active known client gets a new version from Sender. A
 * deleted known client has its cached version raised by one. Each path saves the cache entry
 * before building a ClientStructure and sending it as XML. The Client row of the last-check table
 * is moved forward only after a whole batch succeeds.
 */
package listeners;

import database.BaseDAO;
import database.LastCheckDAO;
import database.UUIDCacheDAO;

import renmeRel.ClientAPI;
import renmeRel.CountriesAPI;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import models.Client;
import models.LastCheck;
import models.UUIDCacheEntry;

import org.eclipse.persistence.exceptions.JAXBException;
import org.json.JSONObject;

import sender.Helper;
import sender.Sender;

import structures.ClientStructure;

public class ClientListener implements Runnable {
	/**
	 * Loops until the thread is interrupted during the sleep, at which point the
	 * InterruptedException leaves this method; loadDriver runs first so the DAO calls can open
	 * their connection.
	 */
	public void StartListening() throws InterruptedException {
		BaseDAO.loadDriver();
		// Rebuilds the Client last-check record from the stored unix time and the current
		// timestamp, and saves it before the first poll.
		LastCheck clientLastCheck = new LastCheck("Client", LastCheckDAO.getLastUnixTimeOfEntityType("Client"), new Timestamp(System.currentTimeMillis()));
		LastCheckDAO.saveLastCheck(clientLastCheck);
		JSONObject clientJSON = new JSONObject("{}");
		System.out.println("Starting ClientListener Loop...");
		while(true) {
			try {
				// Takes the time before the request and saves it only once the whole batch went
				// through, so clients changed meanwhile, or left by an error, are fetched again.
				long checkTime = Instant.now().getEpochSecond();
				// The stored unix time is reread on each pass, so the value saved at the end of
				// the previous successful batch is the one sent.
				clientJSON = new JSONObject(ClientAPI.GetAllClientsSinceLastCheck(LastCheckDAO.getLastUnixTimeOfEntityType("Client")));
				// A response without a data key counts as an empty batch and still advances the
				// check time.
				if(clientJSON.has("data")) {
					for(int i = 0; i < clientJSON.getJSONArray("data").length(); i++) {
						JSONObject clientobject = (JSONObject) clientJSON.getJSONArray("data").get(i);
						// The casts require id and country_id to be JSON integers and the text
						// fields to be strings; any other type throws and aborts the batch.
						Integer currentClientLocalId = (Integer) clientobject.get("id");
						String currentClientPhoneNumber = (String) clientobject.get("work_phone");
						String currentClientStreet = (String) clientobject.get("address1");
						String currentClientHouseNr = (String) clientobject.get("address2");
						String currentClientCity = (String) clientobject.get("city");
						String currentClientPostalCode = (String) clientobject.get("postal_code");
						Integer currentClientCountryId = (Integer) clientobject.get("country_id");
						String currentClientCountry = CountriesAPI.getInverseCountries().get(currentClientCountryId);
						String currentClientType = (String) clientobject.get("private_notes");
						// Only the first contact is used; a client with no contacts throws here
						// and aborts the batch.
						JSONObject currentClientContactsObject = (JSONObject) clientobject.getJSONArray("contacts").get(0);
						String currentClientName = (String) currentClientContactsObject.get("last_name");
						String currentClientFirstname = (String) currentClientContactsObject.get("first_name");
						String currentClientEmail = (String) currentClientContactsObject.get("email");
						// Active is the negation of the is_deleted flag, and for a known client it
						// chooses between the update path and the delete path.
						Boolean currentClientActive = !(Boolean) clientobject.get("is_deleted");
						// An empty work phone falls back to the first contact's phone.
						if(currentClientPhoneNumber.equals("") || currentClientPhoneNumber == null) {
							currentClientPhoneNumber = (String) currentClientContactsObject.get("phone");
						}
						if(currentClientName.equals("") || currentClientName == null) {
							String currentClientFullName = (String) clientobject.get("name");
							// Keeps the text after the first space, e.g. "Ann Van Dijk" gives "Van
							// Dijk"; with no space, indexOf gives -1, so the whole name is kept.
							currentClientName = currentClientFullName.substring(currentClientFullName.indexOf(" ")+1);
						}
						if(currentClientFirstname.equals("") || currentClientFirstname == null) {
							String currentClientFullName = (String) clientobject.get("name");
							// Takes the text before the first space, e.g. "Ann Van Dijk" gives
							// "Ann"; a name without a space is kept whole.
							currentClientFirstname = currentClientFullName.substring(0, (currentClientFullName + " ").indexOf(" "));
						}

						Client currentClient = new Client(currentClientLocalId, currentClientName, currentClientFirstname, currentClientPhoneNumber, currentClientEmail, currentClientStreet,
								currentClientHouseNr, currentClientCity, currentClientPostalCode, currentClientCountry, currentClientType, currentClientActive);
						// The lookup also returns null when the query fails, which sends the
						// client down the new-client path.
						UUIDCacheEntry currentClientCacheEntry = UUIDCacheDAO.getCacheEntryByLocalID(currentClientLocalId);
						// A client with no cache entry is treated as new, even when it is already
						// marked deleted, and is sent with its active state.
						if(currentClientCacheEntry == null) {
							System.out.println("New Client detected with the following data: " + currentClient.toString());
							// Gets the UUID from Sender; if that fails, the batch is aborted.
							String currentClientUUID = createUUIDRecord(currentClientLocalId);
							if(currentClientUUID.equals("")) {
								throw new IOException("No UUID for client " + currentClientLocalId);
							}
							currentClient.setUUID(currentClientUUID);
							// Stored under entity type User with version 1, matching the version
							// sent below.
							UUIDCacheEntry cacheEntryToSave = new UUIDCacheEntry(currentClientUUID, currentClientLocalId, "User", 1, "facturatie", new Timestamp(System.currentTimeMillis()));
							UUIDCacheDAO.saveCacheEntry(cacheEntryToSave);
							//send object
							ClientStructure clientStructure = new ClientStructure();						
							clientStructure.setActive(currentClientActive);
							clientStructure.setCity(currentClient.getCity());
							// Company is a fixed text on all three paths.
							clientStructure.setCompany("No company");
							clientStructure.setCountry(currentClient.getCountry());
							clientStructure.setEmail(currentClient.getEmail());
							clientStructure.setEntityVersion(1);
							clientStructure.setFirstName(currentClient.getFirstname());
							clientStructure.setHouseNr(currentClient.getHouseNr());
							clientStructure.setLastName(currentClient.getName());
							clientStructure.setPostalCode(currentClient.getPostalCode());
							clientStructure.setStreet(currentClient.getStreet());
							clientStructure.setTimestamp(getCurrentDateTimeStamp());
							clientStructure.setType(currentClient.getType());
							clientStructure.setUserUUID(currentClient.getUUID());
							clientStructure.setPhoneNumber(currentClient.getPhoneNumber());
							send(clientStructure);
						}
						else if (currentClientActive == true) {
							System.out.println("The following client has been updated: " + currentClient.toString());
							System.out.println(currentClientCacheEntry.getUUID());
							// The new version comes from Sender; if that call fails, the batch is
							// aborted.
							int version = updateUUIDRecord(currentClientCacheEntry.getUUID());
							if(version == 0) {
								throw new IOException("No new version for client " + currentClientLocalId);
							}
							// The version from Sender replaces the cached one rather than being
							// added to it, and it is saved before the message is built.
							currentClientCacheEntry.setEntityVersion(version);
							UUIDCacheDAO.saveCacheEntry(currentClientCacheEntry);			
							//send object
							ClientStructure clientStructure = new ClientStructure();						
							clientStructure.setActive(true);
							clientStructure.setCity(currentClient.getCity());
							clientStructure.setCompany("No company");
							clientStructure.setCountry(currentClient.getCountry());
							clientStructure.setEmail(currentClient.getEmail());
							clientStructure.setEntityVersion(currentClientCacheEntry.getEntityVersion());
							clientStructure.setFirstName(currentClient.getFirstname());
							clientStructure.setHouseNr(currentClient.getHouseNr());
							clientStructure.setLastName(currentClient.getName());
							clientStructure.setPostalCode(currentClient.getPostalCode());
							clientStructure.setStreet(currentClient.getStreet());
							clientStructure.setTimestamp(getCurrentDateTimeStamp());
							clientStructure.setType(currentClient.getType());
							clientStructure.setUserUUID(currentClientCacheEntry.getUUID());
							clientStructure.setPhoneNumber(currentClient.getPhoneNumber());
							send(clientStructure);
						}
						else {
							System.out.println("The following client has been deleted: " + currentClient.toString());
							// Deletion does not call Sender; the cached version is raised locally,
							// e.g. 3 becomes 4, and it is sent with active set to false.
							currentClientCacheEntry.setEntityVersion(currentClientCacheEntry.getEntityVersion() + 1);
							UUIDCacheDAO.saveCacheEntry(currentClientCacheEntry);
							//send object
							ClientStructure clientStructure = new ClientStructure();
							clientStructure.setActive(false);
							clientStructure.setCity(currentClient.getCity());
							clientStructure.setCompany("No company");
							clientStructure.setCountry(currentClient.getCountry());
							clientStructure.setEmail(currentClient.getEmail());
							clientStructure.setEntityVersion(currentClientCacheEntry.getEntityVersion());
							clientStructure.setFirstName(currentClient.getFirstname());
							clientStructure.setHouseNr(currentClient.getHouseNr());
							clientStructure.setLastName(currentClient.getName());
							clientStructure.setPostalCode(currentClient.getPostalCode());
							clientStructure.setStreet(currentClient.getStreet());
							clientStructure.setTimestamp(getCurrentDateTimeStamp());
							clientStructure.setType(currentClient.getType());
							clientStructure.setUserUUID(currentClientCacheEntry.getUUID());
							clientStructure.setPhoneNumber(currentClient.getPhoneNumber());
							send(clientStructure);
						}
					}
				}
				// Reached only when no exception escaped while handling any client in the batch.
				clientLastCheck.setUnixTime(checkTime);
				LastCheckDAO.saveLastCheck(clientLastCheck);
			}
			catch(Exception e) {
				// Any error in a poll aborts the rest of that batch, which is fetched again on the
				// next poll since the last-check time is not saved.
				e.printStackTrace();
			}
			// The ten-second pause also follows a failed poll, so errors are retried at the same
			// pace.
			Thread.sleep(10000);
		}
	}
	
	@Override
	public void run() {
		// Runs the loop on the calling thread; an interrupt ends it with a printed stack trace.
		try {
			StartListening();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the UUID that Sender creates for this local id, or the empty string when the call
	 * throws, which the caller checks.
	 */
	public String createUUIDRecord(Integer currentClientLocalId) {
		String UUID = "";
		try {
			UUID = Sender.createUuidRecord("userMessage", currentClientLocalId, Helper.EntityType.Responsible, Helper.SourceType.Facturatie);
		} catch (IOException | TimeoutException | JAXBException e) {					
			e.printStackTrace();
		}
		return UUID;
	}
	
	/**
	 * Returns 0 when the Sender call fails.
	 */
	public int updateUUIDRecord(String uuid) {	
		int newEntity_version = 0;
		try {
			newEntity_version = Sender.updateUuidRecordVersion("userMessage", Helper.SourceType.Facturatie, uuid);
		} catch (IOException | TimeoutException | JAXBException e) {							
			e.printStackTrace();
		}
		return newEntity_version;
	}
	
	/**
	 * If XML building fails, nothing is sent.
	 */
	public void send(ClientStructure clientStructure) {
		var headerDescription = "Standard header description";
		var xmlTotalMessage = "";
		try {
			xmlTotalMessage = Helper.getXmlForUser("userMessage", headerDescription,  Helper.SourceType.Facturatie, clientStructure);
		} catch (JAXBException e1) {
			e1.printStackTrace();
			return;
		} catch (javax.xml.bind.JAXBException e1) {
			e1.printStackTrace();
			return;
		}
		System.out.println(xmlTotalMessage);

		// Send message
		try {
			// Send failures are only printed, so the caller carries on with the next client while
			// its cache entry already holds the new version.
			Sender.sendMessage(xmlTotalMessage);
			System.out.println("send");
		} catch (TimeoutException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Formats the current time as day/month/year with a 24-hour clock, in the JVM's default time
	 * zone, using a new formatter on each call.
	 */
	static String getCurrentDateTimeStamp() {
		Date date = new Date();
    	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    	return sdf.format(date);
    }
}
