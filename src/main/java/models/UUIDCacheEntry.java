/*
 * Carries one cache row between the database and its callers. All values are fixed at construction
 * except the entity version, which has its own setter so that a row can be raised to a new version
 * and saved again.
 */
package models;

import java.sql.Timestamp;

/**
 * One row of the UUIDCache table: the UUID that the UUID service gave a local entity, and its version.
 */
public class UUIDCacheEntry {
	private String UUID;
	/**
	 * A primitive long, so unlike a client's boxed local id it can never be null.
	 */
	private long localID;
	private String entityType;
	private long entityVersion;
	private String source;
	private Timestamp timestamp;

	public UUIDCacheEntry(String UUID, long localID, String entityType, long entityVersion, String source, Timestamp timestamp) {
		this.UUID = UUID;
		this.localID = localID;
		this.entityType = entityType;
		this.entityVersion = entityVersion;
		this.source = source;
		this.timestamp = timestamp;
	}

	public String getUUID() {
		return UUID;
	}

	public long getLocalID() {
		return localID;
	}

	public String getEntityType() {
		return entityType;
	}

	public long getEntityVersion() {
		return entityVersion;
	}

	public void setEntityVersion(long entityVersion) {
		this.entityVersion = entityVersion;
	}

	public String getSource() {
		return source;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}
}
