package mellevex.layout.datasource;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * A data source over one database row: its columns are the fields.
 */
public class DBLayoutDataSource implements LayoutDataSource
{
	private IMSession m_session;
	private Map<String,String> m_values = new HashMap<String,String>();

	/**
	 * Reads the row of a_table whose a_keyColumn is a_key.
	 * @exception IMException when there is no such row
	 */
	public DBLayoutDataSource(IMSession a_session, String a_table, String a_keyColumn, String a_key)
		throws SQLException, IMException
	{
		m_session = a_session;
		try (PreparedStatement pstmt = IMEnv.getDB().prepareStatement(
			"SELECT * FROM "+a_table+" WHERE "+a_keyColumn+"=?"))
		{
			pstmt.setString(1, a_key);
			ResultSet rset = pstmt.executeQuery();
			if (!rset.next())
				throw new IMException("No row of "+a_table+" with "+a_keyColumn+" \""+a_key+"\"!");
			ResultSetMetaData meta = rset.getMetaData();
			for (int i=1; i<=meta.getColumnCount(); i++)
				m_values.put(meta.getColumnLabel(i), rset.getString(i));
		}
	}

	public IMSession getSession() {
		return m_session;
	}

	public String getValue(String a_field) {
		return m_values.get(a_field);
	}
}
