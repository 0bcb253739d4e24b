package database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import models.LastCheck;

/**
 * Static accessors for the LastCheck table: one row per entity type with the unix time of its
 * last poll.
 */
public class LastCheckDAO extends BaseDAO {
	/**
	 * Returns the stored unix time of the entity type, 0 when it has no row or the query fails.
	 */
	public static long getLastUnixTimeOfEntityType(String entityType) {
		// With a null connection prepareStatement throws inside the try, so the caller gets 0 just
		// as for a type without a row.
		Connection conn = BaseDAO.getConnection();
		try(PreparedStatement pstm = conn.prepareStatement("SELECT UnixTime FROM LastCheck WHERE EntityType = ?")) {
			pstm.setString(1, entityType);
			ResultSet rs = pstm.executeQuery();
			if(rs.next()) {
				return rs.getLong("UnixTime");
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Updates the row of the entity type, or inserts one when there is none.
	 */
	public static void saveLastCheck(LastCheck lastCheck) {
		// Errors are only printed; the caller can't tell whether anything was saved.
		Connection conn = BaseDAO.getConnection();
		try {
			PreparedStatement pstm = conn.prepareStatement("UPDATE LastCheck SET UnixTime = ?, Timestamp = ? WHERE EntityType = ?");
			pstm.setLong(1, lastCheck.getUnixTime());
			pstm.setTimestamp(2, lastCheck.getTimestamp());
			pstm.setString(3, lastCheck.getEntityType());
			int rowsaffected = pstm.executeUpdate();
			pstm.close();
			// Zero rows updated is taken to mean the type has no row yet, so one is inserted with
			// the same values.
			if(rowsaffected == 0) {
				pstm = conn.prepareStatement("INSERT INTO LastCheck(UnixTime, Timestamp, EntityType) VALUES(?, ?, ?)");
				pstm.setLong(1, lastCheck.getUnixTime());
				pstm.setTimestamp(2, lastCheck.getTimestamp());
				pstm.setString(3, lastCheck.getEntityType());
				pstm.executeUpdate();
				pstm.close();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
}
