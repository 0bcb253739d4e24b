/*
 * Reads and writes rows of the UUIDCache table, where each row ties a UUID to a local numeric id
 * along with an entity type, version, source and timestamp. Each method takes the shared
 * connection from BaseDAO and runs one SQL statement, or a lookup followed by one. Every row read
 * becomes a UUIDCacheEntry in the same way. Failures are printed and turned into a partial list,
 * null, false or no change instead of being thrown. saveCacheEntry and deletePurchase use the
 * lookups in this class to choose what to write.
 */
package database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Objects;

import models.UUIDCacheEntry;

public class UUIDCacheDAO extends BaseDAO {
	/**
	 * Returns every row as an entry, in result order; on a database error it returns the entries
	 * read before the failure, possibly none, but never null.
	 */
	public static ArrayList<UUIDCacheEntry> getAllUUIDCacheEntries(){
		ArrayList<UUIDCacheEntry> allCacheEntries = new ArrayList<UUIDCacheEntry>();
		Connection conn = BaseDAO.getConnection();
		try(Statement stm = conn.createStatement()) {
			ResultSet rs = stm.executeQuery("SELECT * FROM UUIDCache");
			while(rs.next()) {
				String currentUUID = rs.getString("UUID");
				long currentLocalID = rs.getLong("LocalID");
				String currentEntityType = rs.getString("EntityType");
				long currentEntityVersion = rs.getLong("EntityVersion");
				String currentSource = rs.getString("Source");
				Timestamp currentTimestamp = rs.getTimestamp("Timestamp");
				
				// Column values are passed by position, so the constructor order UUID, LocalID,
				// EntityType, EntityVersion, Source, Timestamp must be kept in all four readers.
				UUIDCacheEntry currentCacheEntry = new UUIDCacheEntry(currentUUID, currentLocalID, currentEntityType, currentEntityVersion, currentSource, currentTimestamp);
				allCacheEntries.add(currentCacheEntry);
			}
			return allCacheEntries;
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return allCacheEntries;
	}
	
	/**
	 * Returns the first matching row, or null both when no row has this UUID and when the query
	 * fails, so callers cannot tell the two apart.
	 */
	public static UUIDCacheEntry getCacheEntryByUUID(String UUID){
		Connection conn= BaseDAO.getConnection();
		try(PreparedStatement pstm = conn.prepareStatement("SELECT * FROM UUIDCache WHERE UUID = ?")) {
			pstm.setString(1, UUID);
			ResultSet rs= pstm.executeQuery();
			if(!rs.next()) {
				return null;
			}
			String currentUUID = rs.getString("UUID");
			long currentLocalID = rs.getLong("LocalID");
			String currentEntityType = rs.getString("EntityType");
			long currentEntityVersion = rs.getLong("EntityVersion");
			String currentSource = rs.getString("Source");
			Timestamp currentTimestamp = rs.getTimestamp("Timestamp");
			
			UUIDCacheEntry currentCacheEntry = new UUIDCacheEntry(currentUUID, currentLocalID, currentEntityType, currentEntityVersion, currentSource, currentTimestamp);			
			return currentCacheEntry;
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Looks up by local id only; if several rows share a LocalID, only the first one the database
	 * returns is used.
	 */
	public static UUIDCacheEntry getCacheEntryByLocalID(long LocalID) {
		Connection conn = BaseDAO.getConnection();
		try(PreparedStatement pstm = conn.prepareStatement("SELECT * FROM UUIDCache WHERE LocalID = ?")) {
			pstm.setLong(1, LocalID);
			ResultSet rs= pstm.executeQuery();
			if(!rs.next()) {
				return null;
			}
			String currentUUID = rs.getString("UUID");
			long currentLocalID = rs.getLong("LocalID");
			String currentEntityType = rs.getString("EntityType");
			long currentEntityVersion = rs.getLong("EntityVersion");
			String currentSource = rs.getString("Source");
			Timestamp currentTimestamp = rs.getTimestamp("Timestamp");
			
			UUIDCacheEntry currentCacheEntry = new UUIDCacheEntry(currentUUID, currentLocalID, currentEntityType, currentEntityVersion, currentSource, currentTimestamp);			
			return currentCacheEntry;
		}
			
		
		catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Matches on the pair of ids, which is how saveCacheEntry decides whether a row already
	 * exists.
	 */
	public static UUIDCacheEntry getCacheEntryByBothIDs(String UUID, long localID) {
		Connection conn = BaseDAO.getConnection();
		try(PreparedStatement pstm = conn.prepareStatement("SELECT * FROM UUIDCache WHERE UUID = ? AND LocalID = ?")) {
			pstm.setString(1, UUID);
			pstm.setLong(2, localID);
			ResultSet rs= pstm.executeQuery();
			if(!rs.next()) {
				return null;
			}
			String currentUUID = rs.getString("UUID");
			long currentLocalID = rs.getLong("LocalID");
			String currentEntityType = rs.getString("EntityType");
			long currentEntityVersion = rs.getLong("EntityVersion");
			String currentSource = rs.getString("Source");
			Timestamp currentTimestamp = rs.getTimestamp("Timestamp");
			
			UUIDCacheEntry currentCacheEntry = new UUIDCacheEntry(currentUUID, currentLocalID, currentEntityType, currentEntityVersion, currentSource, currentTimestamp);			
			return currentCacheEntry;
			
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Updates the row with the same UUID and LocalID when such a row exists and the UUID is not
	 * the empty string; otherwise it inserts a new row. Errors are printed and the method returns
	 * normally, so callers get no sign of failure.
	 */
	public static void saveCacheEntry(UUIDCacheEntry cacheEntryToSave) {
		Connection conn = BaseDAO.getConnection();
		try {
			if(getCacheEntryByBothIDs(cacheEntryToSave.getUUID(), cacheEntryToSave.getLocalID()) != null && !cacheEntryToSave.getUUID().equals("")) {
				// UUID and LocalID are set to the values already matched by the WHERE clause, so
				// in effect only type, version, source and timestamp change.
				PreparedStatement pstm = conn.prepareStatement("UPDATE UUIDCache SET UUID = ?, LocalID = ?, EntityType = ?, EntityVersion = ?, Source = ?, Timestamp = ? WHERE UUID = ? AND LocalID = ?");
				pstm.setString(1, cacheEntryToSave.getUUID());
				pstm.setLong(2, cacheEntryToSave.getLocalID());
				pstm.setString(3, cacheEntryToSave.getEntityType());
				pstm.setLong(4, cacheEntryToSave.getEntityVersion());
				pstm.setString(5, cacheEntryToSave.getSource());
				pstm.setTimestamp(6, cacheEntryToSave.getTimestamp());
				pstm.setString(7, cacheEntryToSave.getUUID());
				pstm.setLong(8, cacheEntryToSave.getLocalID());
				int rowsaffected=pstm.executeUpdate();
				pstm.close();
				System.out.println(rowsaffected+ " rows have been updated in table UUIDCache");
			}else {
				// Also reached when the lookup fails, since the lookup then returns null, and for
				// an empty UUID even when a matching row exists.
				PreparedStatement pstm = conn.prepareStatement("INSERT INTO UUIDCache(UUID, LocalID, EntityType, EntityVersion, Source, Timestamp) VALUES(?, ?, ?, ?, ?, ?)");
				pstm.setString(1, cacheEntryToSave.getUUID());				
				pstm.setLong(2, cacheEntryToSave.getLocalID());
				pstm.setString(3, cacheEntryToSave.getEntityType());
				pstm.setLong(4, cacheEntryToSave.getEntityVersion());
				pstm.setString(5, cacheEntryToSave.getSource());
				pstm.setTimestamp(6, cacheEntryToSave.getTimestamp());
				pstm.executeUpdate();
				pstm.close();
				System.out.println("row has been inserted in table UUIDCache with UUID: "+ cacheEntryToSave.getUUID() + " and LocalID: " + cacheEntryToSave.getLocalID());		
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}		
	}
	
	/**
	 * Loads the whole table to check that some row has the entry's UUID, then deletes the row
	 * matching both UUID and LocalID. Returns true when such a UUID exists, even if the DELETE
	 * removes nothing because the LocalID differs or the UUID is empty. Returns false when no row
	 * has the UUID or the delete throws.
	 */
	public static boolean deletePurchase(UUIDCacheEntry cacheEntryToDelete) {
		Connection conn = BaseDAO.getConnection();
		ArrayList<UUIDCacheEntry> cacheEntriesInDatabase = getAllUUIDCacheEntries();
		boolean purchaseInDatabase = false;
		for(UUIDCacheEntry cacheEntry : cacheEntriesInDatabase) {
			// Objects.equals lets a null UUID match a row whose UUID is null.
			if(Objects.equals(cacheEntry.getUUID(), cacheEntryToDelete.getUUID()))
				purchaseInDatabase = true;
		}
		if(purchaseInDatabase) {
			try {
				if(!cacheEntryToDelete.getUUID().equals("")) {
					PreparedStatement pstm = conn.prepareStatement("DELETE FROM UUIDCache WHERE UUID = ? AND LocalID = ?");
					pstm.setString(1, cacheEntryToDelete.getUUID());
					pstm.setLong(2, cacheEntryToDelete.getLocalID());
					int rowsaffected=pstm.executeUpdate();
					pstm.close();
					System.out.println(rowsaffected+ " rows have been deleted in table UUIDCache");
				}				
				return true;
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		return false;
	}
}
