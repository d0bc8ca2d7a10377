/*
 * Adds one database connection, shared by all callers, to the settings lookup; it is opened from
 * the DB_URL, DB_USER and DB_PASSWORD settings.
 */
package mellevex.imsession;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class IMEnv extends IMEnvBase
{
	private static Connection m_db;

	/** The shared database connection, opened again once closed. */
	public static synchronized Connection getDB() throws SQLException
	{
		// The lock keeps two callers from both finding no connection and opening two.
		if (m_db == null || m_db.isClosed())
			m_db = DriverManager.getConnection(getEnv("DB_URL"), getEnv("DB_USER"), getEnv("DB_PASSWORD"));
		return m_db;
	}
}
