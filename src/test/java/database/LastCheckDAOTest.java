/*
 * Checks both paths of saveLastCheck against a live database. A random entity type has no row, so
 * the first read gives 0 and the first save inserts a row, while the second save updates that row.
 */
package database;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Timestamp;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import models.LastCheck;

class LastCheckDAOTest {
	@Test
	void zeroWithoutARowThenSaveInsertsAndUpdatesIt() {
		String entityType = "Test-" + UUID.randomUUID();
		assertEquals(0, LastCheckDAO.getLastUnixTimeOfEntityType(entityType));
		LastCheckDAO.saveLastCheck(new LastCheck(entityType, 5, new Timestamp(0)));
		assertEquals(5, LastCheckDAO.getLastUnixTimeOfEntityType(entityType));
		LastCheckDAO.saveLastCheck(new LastCheck(entityType, 7, new Timestamp(0)));
		assertEquals(7, LastCheckDAO.getLastUnixTimeOfEntityType(entityType));
	}
}
