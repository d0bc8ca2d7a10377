/*
 * Tells whether a study UID appears in the table named by the ORDERTBL setting, using the shared
 * database connection.
 */
package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class StudyToolbox
{
	/** Whether the study is an order (a row of ORDERTBL). */
	public static boolean isOrder(String a_study) throws SQLException
	{
		PreparedStatement pstmt = IMEnv.getDB().prepareStatement("select STYIUID from " + IMEnvBase.getEnv("ORDERTBL") + " where STYIUID=?");
		pstmt.setString(1, a_study);
		// True when the query returns at least one row.
		boolean ret = pstmt.executeQuery().next();
		pstmt.close();
		return(ret);
	}
}
