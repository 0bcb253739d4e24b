package database;

import java.sql.Connection;
import java.sql.DriverManager;

/**
 * Holds the one connection that every DAO method shares, opened on first use with the settings
 * DB_URL, DB_USER and DB_PASSWORD from the environment.
 */
public class BaseDAO {
	private static Connection connection;

	public static void loadDriver() {
		try {
			Class.forName("org.mariadb.jdbc.Driver");
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opening failures are only printed, so this returns null; the field then stays null and the
	 * next call tries to open again.
	 */
	public static Connection getConnection() {
		try {
			if(connection == null) {
				connection = DriverManager.getConnection(System.getenv().getOrDefault("DB_URL", "jdbc:mariadb://localhost:3306/facturatie"),
						System.getenv().getOrDefault("DB_USER", "facturatie"), System.getenv().getOrDefault("DB_PASSWORD", "facturatie"));
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return connection;
	}
}
