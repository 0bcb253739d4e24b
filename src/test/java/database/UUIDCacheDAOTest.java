/*
 * Exercises the cache DAO against a live database. JUnit makes a new instance for each test
 * method, so every test gets its own random UUID and nanoTime local ID and cannot see rows left by
 * the others. The negated local ID serves as one that was never saved.
 */
package database;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Timestamp;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import models.UUIDCacheEntry;

class UUIDCacheDAOTest {
	final String uuid = UUID.randomUUID().toString();
	final long localID = System.nanoTime();

	/**
	 * All entries of one instance share its UUID and differ only by local ID and version.
	 */
	UUIDCacheEntry entry(long localID, long version) {
		return new UUIDCacheEntry(uuid, localID, "Test", version, "test", new Timestamp(System.currentTimeMillis()));
	}

	boolean listed(String uuid) {
		return UUIDCacheDAO.getAllUUIDCacheEntries().stream().anyMatch(entry -> entry.getUUID().equals(uuid));
	}

	/**
	 * Saving versions 1 then 2 for the same pair leaves one row at version 2. A new local ID adds
	 * a second row under the same UUID, so two rows are counted.
	 */
	@Test
	void saveUpdatesTheRowOfBothIDsAndInsertsAnotherForANewLocalID() {
		UUIDCacheDAO.saveCacheEntry(entry(localID, 1));
		UUIDCacheDAO.saveCacheEntry(entry(localID, 2));
		UUIDCacheDAO.saveCacheEntry(entry(localID + 1, 3));
		assertEquals(2, UUIDCacheDAO.getCacheEntryByBothIDs(uuid, localID).getEntityVersion());
		assertEquals(3, UUIDCacheDAO.getCacheEntryByBothIDs(uuid, localID + 1).getEntityVersion());
		assertEquals(2, UUIDCacheDAO.getAllUUIDCacheEntries().stream().filter(entry -> entry.getUUID().equals(uuid)).count());
	}

	@Test
	void lookupsFindWhatWasSavedAndNothingElse() {
		UUIDCacheDAO.saveCacheEntry(entry(localID, 1));
		assertEquals(localID, UUIDCacheDAO.getCacheEntryByUUID(uuid).getLocalID());
		assertEquals(uuid, UUIDCacheDAO.getCacheEntryByLocalID(localID).getUUID());
		assertNotNull(UUIDCacheDAO.getCacheEntryByBothIDs(uuid, localID));
		assertTrue(listed(uuid));
		String unknown = UUID.randomUUID().toString();
		assertNull(UUIDCacheDAO.getCacheEntryByUUID(unknown));
		assertNull(UUIDCacheDAO.getCacheEntryByLocalID(-localID));
		assertNull(UUIDCacheDAO.getCacheEntryByBothIDs(uuid, -localID));
		assertFalse(listed(unknown));
	}

	@Test
	void deletePurchaseRemovesTheRowThenAnswersFalse() {
		UUIDCacheDAO.saveCacheEntry(entry(localID, 1));
		assertTrue(UUIDCacheDAO.deletePurchase(entry(localID, 1)));
		assertNull(UUIDCacheDAO.getCacheEntryByUUID(uuid));
		assertFalse(UUIDCacheDAO.deletePurchase(entry(localID, 1)));
	}
}
