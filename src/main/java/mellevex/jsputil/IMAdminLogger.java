/*
 * Appends tab-separated lines to the administration log. The static calls write one line per file
 * action, or one per copied-to user. An instance records a user's ACCESSTBL row before and after
 * an edit and logs only the columns that differ. Callers must call setOldState before the row
 * changes, then setNewState after it, then writeLog. The static write is synchronized, so two
 * calls never append at the same time.
 */
package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * The administration log, the file of the setting ADMINLOG: a line per action, with the time,
 * the administrator, the user, the type, the file, the action and the user copied from.
 */
public class IMAdminLogger
{
	private String m_regID;
	private String m_user;
	private boolean m_newUser;
	/**
	 * Stays empty until setOldState reads the row, and stays empty for a new user.
	 */
	private Properties m_oldState = new Properties();
	private Properties m_newState = new Properties();

	/** a_newUser: the user's row is new, so there is no old state */
	public IMAdminLogger(String a_regID, String a_user, boolean a_newUser)
	{
		m_regID = a_regID;
		m_user = a_user;
		m_newUser = a_newUser;
	}

	public static void logFileAction(IMSession a_session, String a_user, String a_type, String a_file,
		String a_action, String a_fromUser)
	{
		write(a_session.regID, a_user, a_type, a_file, a_action, a_fromUser);
	}

	/** A line per user, COPY FAILED for those in a_failed. */
	public static void logCopyAction(IMSession a_session, String[] a_users, String a_type, String a_file,
		String a_fromUser, Set a_failed)
	{
		// Each target user gets its own line; contains on the raw Set needs the same user strings
		// for the FAILED mark to apply.
		for (String user : a_users)
			logFileAction(a_session, user, a_type, a_file, a_failed.contains(user) ? "COPY FAILED" : "COPY", a_fromUser);
	}

	public void setOldState() throws SQLException
	{
		// For a new user every non-null column of the new state then shows as changed from null.
		if (!m_newUser) m_oldState = readState();
	}

	public void setNewState() throws SQLException
	{
		m_newState = readState();
	}

	/** Logs the columns of the user's row that changed, the password masked. */
	public void writeLog()
	{
		// The TreeSet holds the union of the column names of both states in alphabetical order, so
		// the changes are logged in a stable order.
		Set<String> names = new TreeSet<String>(m_oldState.stringPropertyNames());
		names.addAll(m_newState.stringPropertyNames());
		StringBuilder changes = new StringBuilder();
		for (String name : names)
		{
			String oldValue = m_oldState.getProperty(name), newValue = m_newState.getProperty(name);
			// A column absent from one state, such as SQL NULL, compares as null, so setting a
			// value to or from NULL counts as a change.
			if (Objects.equals(oldValue, newValue)) continue;
			// The mask comes after the comparison, so a password change is still noted but both
			// sides show asterisks.
			if (name.equals("PASSWD")) oldValue = newValue = "*****";
			// For example, NAME changed from Ann to Bo plus a changed PASSWD gives "NAME: Ann ->
			// Bo, PASSWD: ***** -> *****".
			changes.append(changes.length() > 0 ? ", " : "").append(name).append(": ").append(oldValue).append(" -> ").append(newValue);
		}
		// Nothing is written when no column differs. The file field is empty, and the change list
		// goes in the copied-from field.
		if (changes.length() > 0)
			write(m_regID, m_user, IMEnvBase.getEnv("ACCESSTBL"), null, "MODIFY", changes.toString());
	}

	private Properties readState() throws SQLException
	{
		Properties state = new Properties();
		// The row is matched by ID; when there is no row, the state stays empty.
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT * FROM " + IMEnvBase.getEnv("ACCESSTBL") + " WHERE ID=?"))
		{
			ps.setString(1, m_user);
			ResultSet rs = ps.executeQuery();
			ResultSetMetaData meta = rs.getMetaData();
			if (rs.next())
				for (int i = 1; i <= meta.getColumnCount(); i++)
					if (rs.getString(i) != null) state.setProperty(meta.getColumnName(i), rs.getString(i));
		}
		return state;
	}

	private static synchronized void write(String... a_fields)
	{
		// Each line starts with the local time in ISO form, then each field after a tab, with null
		// written as empty.
		StringBuilder line = new StringBuilder(LocalDateTime.now().toString());
		for (String field : a_fields) line.append('\t').append(field == null ? "" : field);
		// The file is opened in append mode on each call. A write failure goes only to the error
		// log and is not thrown to the caller.
		try (Writer out = new FileWriter(IMEnvBase.getEnv("ADMINLOG"), true))
		{
			out.write(line.append('\n').toString());
		}
		catch (IOException exc)
		{
			Helper.ERRORLOG("writing the administration log failed: " + exc);
		}
	}
}
