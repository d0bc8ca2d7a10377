package mellevex.util;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/** The password of a user, kept in ACCESSTBL. */
public class PasswordManager
{
	private String m_user;

	public PasswordManager(String a_user)
	{
		m_user = a_user;
	}

	/** Stores in the user's row that the password must be changed at the next logon. */
	public void setChangeOnFirstLogon() throws SQLException
	{
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement(
			"UPDATE " + IMEnvBase.getEnv("ACCESSTBL") + " SET PWDCHANGE=1 WHERE ID=?"))
		{
			ps.setString(1, m_user);
			ps.executeUpdate();
		}
	}
}
