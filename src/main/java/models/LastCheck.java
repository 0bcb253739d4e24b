package models;

import java.sql.Timestamp;

/**
 * One row of the LastCheck table: when an entity type was last polled, as unix time.
 */
public class LastCheck {
	private String entityType;
	/**
	 * LastCheckDAO reads back only this value; timestamp is written with it but never read by the
	 * DAO.
	 */
	private long unixTime;
	private Timestamp timestamp;

	public LastCheck(String entityType, long unixTime, Timestamp timestamp) {
		this.entityType = entityType;
		this.unixTime = unixTime;
		this.timestamp = timestamp;
	}

	public String getEntityType() {
		return entityType;
	}

	public long getUnixTime() {
		return unixTime;
	}

	public void setUnixTime(long unixTime) {
		this.unixTime = unixTime;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}
}
