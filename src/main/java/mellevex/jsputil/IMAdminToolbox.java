/*
 * Administrative helpers. One copies worklist filter files from one user's directory under
 * USERS_DATA to other users with the cp command. The other updates a user's ACCESSTBL row from
 * Properties. Each copy run is recorded through IMAdminLogger. Each row update is also recorded,
 * with a before-and-after diff of the row.
 */
package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class IMAdminToolbox
{
	/**
	 * Copies the worklist filters USERS_DATA/from/filters/NAME.rec to each target user.
	 * @return the errors
	 */
	public static List<String> copyLists(IMSession a_session, String[] a_names, String a_from, String[] a_to)
	{
		List<String> errors = new LinkedList<String>();
		// Null names means there is nothing to copy, and no directories are created.
		if (a_names == null) return errors;
		String usersData = IMEnvBase.getEnv("USERS_DATA");
		// Each target's filters directory is made first; mkdir returns false without throwing when
		// the directory already exists.
		for (String to : a_to)
			new File(usersData + "/" + to + "/filters").mkdir();
		for (String name : a_names)
		{
			// Names rejected by isPlainName are skipped with an error and get no log line.
			if (!CopyUserToolbox.isPlainName(name))
			{
				errors.add("Invalid filter name: " + name);
				continue;
			}
			String fromFile = usersData + "/" + a_from + "/filters/" + name + ".rec";
			Set<String> errSet = new HashSet<String>();
			for (String to : a_to)
			{
				String toFile = usersData + "/" + to + "/filters/" + name + ".rec";
				String callResult = Helper.runCommand(new String[] { "cp", "-f", fromFile, toFile });
				// Only an empty result from runCommand counts as success; any other text marks
				// this target as failed.
				if (!callResult.equals(""))
				{
					errors.add("Failed copy " + fromFile + " to " + toFile + ".\nrunCommand result: " + callResult);
					// errSet gathers the targets that failed for this name, so the log marks them
					// COPY FAILED.
					errSet.add(to);
				}
				else CopyUserToolbox.proliferate(toFile);
			}
			// There is one log line per name and target; for example, two names and three targets
			// give six lines.
			IMAdminLogger.logCopyAction(a_session, a_to, "WORKLISTFILTER", name + ".rec", a_from, errSet);
		}
		return errors;
	}

	/**
	 * Updates the row of ACCESSTBL whose ID is the property ID with the other properties.
	 * @param a_newUser the row is new (for the log)
	 * @param a_log the log that holds the row's old state, null to make one
	 */
	public static void changeUser(IMSession a_session, Properties a_props, boolean a_newUser, IMAdminLogger a_log)
		throws SQLException, IMException
	{
		// ID selects the row and is not itself updated.
		String id = a_props.getProperty("ID");
		List<String> names = new ArrayList<String>(a_props.stringPropertyNames());
		names.remove("ID");
		StringBuilder stmt = new StringBuilder("UPDATE " + IMEnvBase.getEnv("ACCESSTBL") + " SET ");
		// For properties ID, A and B this builds "UPDATE T SET A=?,B=? WHERE ID=?". The values are
		// bound below in the same list order.
		for (int i = 0; i < names.size(); i++)
			stmt.append(i > 0 ? "," : "").append(names.get(i)).append("=?");
		stmt.append(" WHERE ID=?");

		// The old state must be read before the update runs. A log made here reads it now; a log
		// passed in is taken to hold it already.
		if (a_log == null)
		{
			a_log = new IMAdminLogger(a_session.regID, id, a_newUser);
			a_log.setOldState();
		}
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement(stmt.toString()))
		{
			for (int i = 0; i < names.size(); i++)
				ps.setString(i + 1, a_props.getProperty(names.get(i)));
			// ID binds to the last placeholder, after the names.size() column values.
			ps.setString(names.size() + 1, id);
			// Zero rows updated means no row has that ID. The exception comes before anything is
			// logged.
			if (ps.executeUpdate() == 0) throw new IMException("No user " + id);
		}
		// The row is read again after the update so that writeLog can diff the two states.
		a_log.setNewState();
		a_log.writeLog();
	}
}
