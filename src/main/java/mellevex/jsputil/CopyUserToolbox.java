/*
 * Builds the HTML controls of an admin page that copies chosen settings from one user to other
 * users, and then performs that copy. For a section number from 0 to 11, printSelectForm lists
 * what the source user has: layouts, rules, presets, report templates, filters, macros, print
 * layouts and more. copySettings reads the same request parameter names back and prepares the
 * source ViewerProfileManager down to the chosen blocks and entries. It also copies per-user
 * files, sets passwords and rights, and at the end passes the prepared profile to every target
 * through updateProfile. parsePrintLayouts, findMatchingParenthesis and PrintLayoutRuleDescriptor
 * split the PrintTemplates string into layouts grouped by modality for section 11. copySettings
 * records most failures as message strings in the list it returns.
 */
package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.FileComparator;
import mellevex.util.FilterNames;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.LocalizedMessage;
import mellevex.util.PasswordManager;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.jsp.JspWriter;

/**
 * Holds only static helpers and nested types and keeps no state, so each call works on its
 * arguments and on the request carried by the session.
 */
public class CopyUserToolbox
{
	/**
	 * Writes two links that call the page's SelectAll and DeselectAll script functions.
	 * objectToSelect is inserted verbatim as the script argument, so callers pass a script
	 * expression such as document.userSelectForm.cLayouts. Write failures are swallowed.
	 */
	public static void printSelectScript(JspWriter out, String objectToSelect)
	{
		try
		{
			out.println("<BR><a href=\"javascript:SelectAll("+objectToSelect+");\">(select all)");
			out.println("&nbsp&nbsp&nbsp<a href=\"javascript:DeselectAll("+objectToSelect+");\">(deselect all)");
		}
		catch (Exception exc)
		{
		}
	}

	/**
	 * present (again) welcome page, fill only "from user" field as it is taken from request
	 */
	public static void nothingSelected(JspWriter out, String copyFrom)
	{
		// The emitted form carries an empty cOp and the HTML-encoded source user name. The inline
		// script submits it at once through the page's doSubmit function with the 'retry' label,
		// so the welcome page comes back with only that field filled.
		try
		{
			out.println("<FORM METHOD=POST action=\"copy.jsp\" name=\"retry\">");
			out.println("<INPUT type=\"hidden\" name=\"cOp\" value=\"\">");
			out.println("<INPUT type=\"hidden\" name=\"cCopyFrom\" value=\""+Helper.htmlEncode(copyFrom)+"\">");
			out.println("<SCRIPT Language=\"JavaScript\">");
			out.println("javascript:doSubmit(self.document.retry,'retry');");
			out.println("</SCRIPT>");
			out.println("</FORM>");
		}
		catch (Exception exc)
		{
		}
	}

	/**
	 * Runs proliferate.sh from the DOTCOM_HOME directory with "-f" and the given file. Any
	 * Throwable, including one from the script run, is ignored, so callers get no signal either
	 * way.
	 */
	public static void proliferate(String fileName)
	{
		try
		{
			String[] cmd = new String[3];
			String[] env = new String[1];
			cmd[0] = IMEnvBase.getEnv("DOTCOM_HOME")+"/proliferate.sh";
			cmd[1] = "-f";
			cmd[2] = fileName;
			// The environment array passed to runCommand carries only HOME, taken from the
			// server's own environment.
			env[0] = "HOME="+IMEnvBase.getEnv("HOME");
			Helper.runCommand(cmd, env);
		}
		catch (Throwable exc)
		{
		}
	}

	/**
	 * a user or template name must denote a single entry directly below its parent folder
	 */
	static boolean isPlainName(String name)
	{
		// Callers join the name directly into USERS_DATA paths. The name is therefore rejected
		// when it is null, empty, "." or "..", or when it contains either slash or a NUL
		// character. For example, "ann" passes, while "../ann" and "a\b" fail.
		return name != null && name.length() > 0 && !".".equals(name) && !"..".equals(name)
			&& name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
	}

	/**
	 * Applies every section the admin ticked, in a fixed order, and returns the collected error
	 * messages. An empty list means no step reported a problem.
	 */
	public static List<String> copySettings(IMSession theSession) throws NoSuchAlgorithmException
	{
		// The parameter names match the controls printSelectForm writes for each section, such as
		// cLayouts, cRules, cPresets, cReportTemplates, cFilterNames, cMacroNames and
		// cPrintLayoutInstances.
		String copyFrom = theSession.request.getParameter("cCopyFrom");
		String[] copyToArray = theSession.request.getParameterValues("cCopyTo");
		String[] selectArray = theSession.request.getParameterValues("cSelect");
		String[] layoutArray = theSession.request.getParameterValues("cLayouts");
		String[] ruleArray = theSession.request.getParameterValues("cRules");
		String templateName = theSession.request.getParameter("cTemplate");
		String[] reportTemplateArray = theSession.request.getParameterValues("cReportTemplates");
		String[] presetArray = theSession.request.getParameterValues("cPresets");
		String copyOverlay = theSession.request.getParameter("cOverlay");
		// The preferences copy depends only on this checkbox value "yes", not on any selectFlags
		// entry.
		boolean copyPinBoxes = "yes".equals(theSession.request.getParameter("cPreferences"));

		String[] filterArray = theSession.request.getParameterValues("cFilterNames");

		String pwd1 = theSession.request.getParameter("pwd1");
		String pwd2 = theSession.request.getParameter("pwd2");
		String pType = theSession.request.getParameter("cPassResetType");
		String calendar = theSession.request.getParameter("cCalendar");
		String[] macrosArray = theSession.request.getParameterValues("cMacroNames");

		// Every step appends plain text messages here. The list itself is the return value.
		List errors = new LinkedList();

		// A bad source name stops the whole method before any work, so the result holds just this
		// one message. A null source name passes this check.
		if (copyFrom != null && !isPlainName(copyFrom))
		{
			errors.add("Invalid user name: "+copyFrom);
			return errors;
		}
		// Bad target names are reported and then dropped, not treated as fatal. For example,
		// {"ann","../x"} leaves copyToArray as {"ann"} plus one error. When cCopyTo is absent, the
		// array is empty, so every per-target loop below does nothing.
		if (copyToArray != null)
		{
			List<String> validTo = new LinkedList<String>();
			for (String to : copyToArray)
			{
				if (isPlainName(to)) validTo.add(to);
				else errors.add("Invalid user name: "+to);
			}
			copyToArray = validTo.toArray(new String[validTo.size()]);
		}
		else copyToArray = new String[0];

		// The source profile is trimmed by the steps below (cropBlocks, removeBlocks,
		// setSettingForBlock). It is handed to the targets by updateProfile only at the end, so
		// all trimming has to finish before that call.
		ViewerProfileManager copyFromProfile = new ViewerProfileManager(copyFrom);

		// The twelve flags use indexes 0 to 11, the same section numbers that printSelectForm
		// accepts as which.
		boolean[] selectFlags = new boolean[12]; // true means selected
		for (int i=0; i<selectFlags.length; i++) selectFlags[i] = false; // none should be selected by default
		// Each cSelect value is parsed from the text after its first underscore; for example,
		// "sel_4" sets selectFlags[4]. A value with no underscore is parsed whole, because indexOf
		// returns -1 and the substring starts at 0.
		for (int i=0; i<selectArray.length; i++)
			selectFlags[Integer.parseInt(selectArray[i].substring(selectArray[i].indexOf("_")+1))] = true;

		// compute crop blocks
		List dList = new LinkedList();
		// dList gathers the profile block names passed to cropBlocks below. Each selected
		// profile-backed section adds the blocks it needs.
		if (selectFlags[1]) // layouts or rules
		{
			dList.add("SavedLayouts");
			dList.add("Rules");
		}
		// Each chosen preset value is itself a block name: section 2 offers Modality\ blocks that
		// contain LightSettings.
		if (selectFlags[2]) // presets
		{
			if (presetArray != null)
			{
				for (int i=0; i<presetArray.length; i++) dList.add(presetArray[i]);
			}
		}
		if (selectFlags[3]) // DICOM
		{
			// The DICOM section keeps every block whose name starts with TagSavedLabel2, plus
			// TagSettings. This happens only when the overlay checkbox was posted as "yes" and the
			// source profile exists.
			if ("yes".equals(copyOverlay) && copyFromProfile.profileExists)
			{
				String[] blockNameArray = copyFromProfile.getBlockNames();
				for (int i=0; i<blockNameArray.length; i++)
				{
					if (blockNameArray[i].startsWith("TagSavedLabel2"))
					{
						dList.add(blockNameArray[i]);
					}
				}
				dList.add("TagSettings");
			}
		}
		// The whole General block is kept here. Its ActionMacros entry is filtered down to the
		// chosen macros in the selectFlags[10] step further on.
		if (selectFlags[10]) // keyboard macros
		{
			if (macrosArray != null)
			{
				dList.add("General");
			}
		}
		if (selectFlags[11] && copyFromProfile.profileExists)
		{
		    // is select all printlayouts selected
		    if ("yes".equals(theSession.imRequest.getVal("cPrintLayouts")))
		    {
		        // With the "all print layouts" box ticked, the source PrintPanelSrv block is kept
		        // whole, with an empty FullBlockOverwrite entry added to it.
		        Properties props = new Properties();
		        props.putAll(copyFromProfile.getSettingsForBlock("PrintPanelSrv"));
		        props.setProperty("FullBlockOverwrite", "");
		        copyFromProfile.setSettingForBlock("PrintPanelSrv", props);
		        dList.add("PrintPanelSrv");
		    }
		    else
		    {
		        // presetArray is reused here to hold the chosen print layout rule strings. Presets
		        // were already added to dList above, so overwriting the array does not affect
		        // them.
		        if ((presetArray = theSession.imRequest.getVals("cPrintLayoutInstances")) != null && presetArray.length > 0)
		        {
		            dList.add("PrintPanelSrv");
		            // join the selected layouts
		            StringBuilder allLayouts = new StringBuilder(presetArray.length * 100);
		            for (String layout : presetArray)
		                allLayouts.append(layout);
		            // copy selected layouts
		            Properties props = new Properties();
		            props.setProperty("PrintTemplates", allLayouts.toString());
		            // The block is replaced by one holding only PrintTemplates, so no other
		            // PrintPanelSrv entry is set here.
		            copyFromProfile.setSettingForBlock("PrintPanelSrv", props);
		        }
		    }
		}

		// Cropping is skipped when the source has no profile. In that case every profile-backed
		// step below is also skipped by its own profileExists check.
		String[] cropBlocks = (String[]) dList.toArray(new String[dList.size()]);
		if (copyFromProfile.profileExists) copyFromProfile.cropBlocks(cropBlocks);

		// Section 0 writes the chosen template name into each target's settings.cfg, runs
		// proliferate on that file, and logs one MODIFY action per target. The template value
		// comes from the cTemplate checkbox that printSelectForm fills from the source user's
		// settings.cfg.
		if (selectFlags[0] && templateName != null)
		{
			String fName;
			for (int i=0; i<copyToArray.length; i++)
			{
				IMProperties mySettings = new IMProperties();
				fName = IMEnvBase.getEnv("USERS_DATA")+"/"+copyToArray[i]+"/settings.cfg";
				mySettings.recRead(fName);
				mySettings.setProperty("template", templateName);
				mySettings.recWrite(fName);
				proliferate(fName);
				IMAdminLogger.logFileAction(theSession, copyToArray[i], null, "settings.cfg", "MODIFY", copyFrom);
			}
		}
		// Layouts and rules share one section. A chosen rule name that is also a saved layout key
		// carries that layout along into newLayouts.
		if (selectFlags[1] && copyFromProfile.profileExists) // layouts or rules
		{
			Properties allLayouts = copyFromProfile.getSettingsForBlock("SavedLayouts");
			Properties newLayouts = new Properties();
			Set newRules = new HashSet();
			String prop;

			if (ruleArray != null)
			{
			    for (String rule : ruleArray)
			    {
			        newRules.add(rule);
			        if ((prop = allLayouts.getProperty(rule)) != null)
			            newLayouts.setProperty(rule, prop);
			    }

			    // Matching rule keys have the form "prefix: name", and the text two characters
			    // past the first colon is compared with the chosen names. For example, "CT: Chest"
			    // yields "Chest", so choosing "Chest" keeps the rules for every prefix with that
			    // name.
			    Properties oldRuleMap = new Properties();
			    Properties allRules = copyFromProfile.getMatchingRules();
			    String keyName = "";
			    Enumeration en = allRules.propertyNames();
			    while (en.hasMoreElements())
			    {
			        keyName = (String) en.nextElement();
			        //if its one of the ones that they selected to copy copy it
			        if (newRules.contains(keyName.substring(keyName.indexOf(":") + 2)))
			            if ((prop = allRules.getProperty(keyName)) != null)
			                oldRuleMap.setProperty(keyName, prop);
			    }
			    // A chosen value that equals a full rule key exactly is kept as well.
			    for (int i = 0; i < ruleArray.length; i++)
			        if ((prop = allRules.getProperty(ruleArray[i])) != null)
			            oldRuleMap.setProperty(ruleArray[i], prop);

			    // The Rules block now holds only the chosen rules.
			    copyFromProfile.setMatchingRules(oldRuleMap);
			}
			else // rules were unselected so kill them
			{
			    // When no rule was chosen, the Rules block is removed from the profile passed to
			    // the targets.
			    copyFromProfile.removeBlocks(new String[] { "Rules" });
			}

			// With neither layouts nor rules chosen, SavedLayouts is removed entirely. Otherwise
			// it is rebuilt from the chosen entries plus the layouts pulled in by SmartLinks.
			if (ruleArray == null && layoutArray == null)
            {
			    copyFromProfile.removeBlocks(new String[] { "SavedLayouts" });
            }
			else
			{
			    if (layoutArray != null)
			        for (int i = 0; i < layoutArray.length; i++)
			            if ((prop = allLayouts.getProperty(layoutArray[i])) != null)
			                newLayouts.setProperty(layoutArray[i], prop);

			    Enumeration en = newLayouts.propertyNames();
			    while (en.hasMoreElements())
			    {
			        String key = (String) en.nextElement();
			        // is SmartLink
			        if (key.startsWith("*"))
			        {
			            // Keys starting with "*" are SmartLinks. Their member layouts are added so
			            // that each link arrives with the layouts it names.
			            String value = newLayouts.getProperty(key);
			            if (value != null)
			            {
			                String separator = "*";
			                String dPart = "SmartLinkSet*";

			                // The newer format lists members after "SmartLinkSet*" separated by
			                // "*". The older format uses "SmartLinkSet_" and "_". For example,
			                // "...SmartLinkSet*A* B" adds layouts A and B.
			                int pos = value.indexOf(dPart);
			                if (pos == -1) // try old format
			                {
			                    separator = "_";
			                    dPart = "SmartLinkSet_";
			                    pos = value.indexOf(dPart);
			                }
			                if (pos != -1)
			                {
			                    StringTokenizer st = new StringTokenizer(value.substring(pos+dPart.length()),
			                            separator);
			                    while (st.hasMoreTokens())
			                    {
			                        String part = st.nextToken();
			                        while (part.startsWith(" ")) part = part.substring(1);
			                        // Leading spaces are stripped from each member name first.
			                        // Names that are not saved layouts of the source are skipped.
			                        if ((prop = allLayouts.getProperty(part)) != null)
			                            newLayouts.setProperty(part, prop);
			                    }
			                }
			            }
			        }
			    }

			    // The rebuilt SavedLayouts block replaces the source's full block in the profile
			    // passed to the targets.
			    copyFromProfile.setSettingForBlock("SavedLayouts", newLayouts);
			}

		}
		// Presets and DICOM settings need no extra step here, because the cropping step already
		// kept their blocks.
		if (selectFlags[2] && copyFromProfile.profileExists) // presets
		{
			// nothing here
		}
		if (selectFlags[3] && copyFromProfile.profileExists) // DICOM
		{
			// nothing here
		}
		// Section 4 runs only when at least one report template was posted.
		if (selectFlags[4] && reportTemplateArray != null) // report templates
		{

			// make sure target user directories exist
			for (int i=0; i<copyToArray.length; i++)
			{
				// Each target's report_templates folder is created if absent. mkdir creates only
				// that last folder, and its result is not checked.
				File file = new File(IMEnvBase.getEnv("USERS_DATA")+"/"+copyToArray[i]+"/report_templates");
				if (!file.isDirectory()) file.mkdir(); // create directory if it doesn't exist
			}

			/* Nested cycles, external is over templates, internal over receiving users.
			 * Each user has his directory tree independent of other users - same names
			 * can't be used. That is why results are printed for user in inner cycle.
			 */
			String[] callArray;
			String fromFile, toFile, callResult;
			for (int i=0; i<reportTemplateArray.length; i++)
			{
				// Template names are checked one by one. A bad name is reported and skipped while
				// the others still copy.
				if (!isPlainName(reportTemplateArray[i]))
				{
					errors.add("Invalid report template name: "+reportTemplateArray[i]);
					continue;
				}
				// The name gets ".tmplt" appended again, because section 4 lists the names with
				// that extension stripped.
				fromFile = IMEnvBase.getEnv("USERS_DATA")+"/"+copyFrom+"/report_templates/"+reportTemplateArray[i]+".tmplt";
				Set errSet = new HashSet(); // collect users that failed to receive selected template
				for (int j=0; j<copyToArray.length; j++)
				{
					toFile = IMEnvBase.getEnv("USERS_DATA")+"/"+copyToArray[j]+"/report_templates/"+reportTemplateArray[i]+".tmplt";

					// do the copy
					callArray = new String[4];
					callArray[0] = "cp"; callArray[1] = "-f"; callArray[2] = fromFile; callArray[3] = toFile;
					callResult = Helper.runCommand(callArray);
					// Any non-empty output from cp counts as a failure for that target. Only
					// targets whose copy succeeded get proliferate run on the new file.
					if (callResult != null && !callResult.equals(""))
					{
						errors.add("Failed copy "+fromFile+" to "+toFile+".\nrunCommand result: "+callResult);
						errSet.add(copyToArray[j]);
					}
					else proliferate(toFile);
				}
				// One log entry per template covers all targets, with the failed ones passed in
				// errSet.
				IMAdminLogger.logCopyAction(theSession, copyToArray, null, reportTemplateArray[i]+".tmplt", copyFrom, errSet);
			}
		}
		// Filter copying is delegated to copyLists, and its messages are appended to the same
		// list.
		if (selectFlags[5]) // filters
		{
		    errors.addAll(IMAdminToolbox.copyLists(theSession, filterArray, copyFrom, copyToArray));
		}
		if (selectFlags[6]) // passwords
		{
		    // The passwords step needs either a non-empty first password or the "default" reset
		    // type. A typed password must also equal the confirmation; otherwise no target is
		    // changed and one message explains why.
		    boolean useDefaultPwd = pType != null && "default".equals(pType);
		    if (pwd1 != null && !"".equals(pwd1) || useDefaultPwd)
		    {
		        if ((pwd1 != null && pwd1.equals(pwd2)) || useDefaultPwd)
		        {
		            for (int i=0; i<copyToArray.length; i++)
		            {
		                try
		                {
		                    // In default mode, each target gets its own ID followed by "1"; for
		                    // example, user "ann" gets "ann1". pwd1 is overwritten on every pass.
		                    if (useDefaultPwd)
		                        pwd1 = copyToArray[i] + "1";
		                    
		                    IMAdminLogger theLog;
		                    String stmt;
		                    // The logger records the user's state before and after the update, so
		                    // setOldState has to run before the UPDATE and setNewState after it.
		                    theLog = new IMAdminLogger(theSession.regID, copyToArray[i], false);
		                    theLog.setOldState();
		                    // The table name comes from the ACCESSTBL environment value. VERSION
		                    // is incremented together with the encoded password, and the
		                    // try-with-resources block closes the statement.
		                    stmt = "UPDATE "+IMEnvBase.getEnv("ACCESSTBL")+" SET PASSWD=?,VERSION=VERSION+1 WHERE ID=?";
		                    try (PreparedStatement ps = IMEnv.getDB().prepareStatement(stmt))
		                    {
		                        ps.setString(1, Helper.encodePwd(pwd1));
		                        ps.setString(2, copyToArray[i]);
		                        ps.executeUpdate();
		                    }
		                    theLog.setNewState();
		                    theLog.writeLog();
		                    // The target is then flagged to change the password at the next logon.
		                    PasswordManager pwdManager = new PasswordManager(copyToArray[i]);
		                    pwdManager.setChangeOnFirstLogon();
		                }
		                catch (SQLException exc)
		                {
		                    // Only SQLException is caught per target, so one failed user does not
		                    // stop the others.
		                    errors.add("Failed to set password for user: "+copyToArray[i]);
		                }
		            }
		        }
		        else errors.add("The second password typed doesn't match the first one, changing passwords failed");
		    }
		    else errors.add("No password typed, changing passwords failed.");
		}

		// Rights are reset only when section 7 is selected and its cResetRights checkbox was
		// posted as "true".
		if (selectFlags[7] && "true".equals(theSession.request.getParameter("cResetRights")))
		{
			for (int i=0; i<copyToArray.length; i++)
			{
				try
				{
					// Each target goes to changeUser with RIGHTS set to "g". Any Throwable is
					// recorded for that user, and the loop goes on.
					Properties props = new Properties();
					props.setProperty("RIGHTS", "g");
					props.setProperty("ID", copyToArray[i]);
					IMAdminToolbox.changeUser(theSession, props, false, null);
				}
				catch (Throwable exc)
				{
					errors.add("Failed to reset rights for user: "+copyToArray[i]);
				}
			}
		}

		if (copyPinBoxes)
		{
			Set errSet = new HashSet();
			// The source preferences.cfg is copied over each target's file with cp -f. Failed
			// targets are collected for a single log entry.
			String fromFile = IMEnvBase.getEnv("USERS_DATA")+"/"+copyFrom+"/preferences.cfg";
			String toFile, callResult;
			String[] callArray;
			for (int j=0; j<copyToArray.length; j++)
			{
				toFile = IMEnvBase.getEnv("USERS_DATA") + "/" + copyToArray[j] + "/preferences.cfg";

				// do the copy
				callArray = new String[4];
				callArray[0] = "cp";
				callArray[1] = "-f";
				callArray[2] = fromFile;
				callArray[3] = toFile;
				callResult = Helper.runCommand(callArray);
				if (callResult != null && !callResult.equals(""))
				{
				    errors.add("Failed copy " + fromFile + " to " + toFile + ".\nrunCommand result: "
				        + callResult);
				    errSet.add(copyToArray[j]);
				}
			}
			IMAdminLogger.logCopyAction(theSession, copyToArray, null, "preferences.cfg", copyFrom, errSet);
		}

		if (selectFlags[9] && "yes".equals(calendar)) // Calendar Settings
		{
			Set errSet = new HashSet();
			// The calendar copy runs only when section 9 is selected and its checkbox was posted
			// as "yes". It follows the same cp -f and logging pattern as preferences.
			String fromFile = IMEnvBase.getEnv("USERS_DATA")+"/"+copyFrom+"/calendarSettings.cfg";
			String toFile, callResult;
			String[] callArray;
			for (int j=0; j<copyToArray.length; j++)
			{
				toFile = IMEnvBase.getEnv("USERS_DATA") + "/" + copyToArray[j] + "/calendarSettings.cfg";

				// do the copy
				callArray = new String[4];
				callArray[0] = "cp";
				callArray[1] = "-f";
				callArray[2] = fromFile;
				callArray[3] = toFile;
				callResult = Helper.runCommand(callArray);
				if (callResult != null && !callResult.equals(""))
				{
				    errors.add("Failed copy " + fromFile + " to " + toFile + ".\nrunCommand result: "
				        + callResult);
				    errSet.add(copyToArray[j]);
				}
			}
			IMAdminLogger.logCopyAction(theSession, copyToArray, null, "calendarSettings.cfg", copyFrom, errSet);
		}

		if (selectFlags[10] && copyFromProfile.profileExists && macrosArray != null)
		{
			Set copyTable = new HashSet();
			for (int i=0; i<macrosArray.length; i++) copyTable.add(macrosArray[i]);

			// ActionMacros holds "|"-separated entries, and the first space-separated word of each
			// entry is its macro name.
			Properties originalProps = copyFromProfile.getSettingsForBlock("General");
			if (originalProps != null)
			{
				Properties newProps = new Properties();
				String tempStr = originalProps.getProperty("ActionMacros");
				if (tempStr != null)
				{
					StringTokenizer tokenizer = new StringTokenizer(tempStr, "|");
					StringBuilder newMacros = new StringBuilder();
					StringTokenizer macroTokenizer;
					while (tokenizer.hasMoreTokens())
					{
						String nextMacro = tokenizer.nextToken().trim();
						macroTokenizer  = new StringTokenizer(nextMacro, " ");
						if (macroTokenizer.hasMoreTokens())
						{
							// Only entries whose name was chosen are kept, each followed by "|".
							// For example, "m1 ctrl+a | m2 ctrl+b" with m2 chosen becomes "m2
							// ctrl+b|".
							if (copyTable.contains(macroTokenizer.nextToken().trim()))
								newMacros.append(nextMacro).append( "|" );
						}
					}
					newProps.setProperty("ActionMacros", newMacros.toString());
				}
				// The General block passed to targets then holds only ActionMacros. It is left
				// empty when the source has no ActionMacros entry.
				copyFromProfile.setSettingForBlock("General", newProps);
			}
		}

		// update profiles of target users
		if (copyFromProfile.profileExists)
		{
			Set failedSet = new HashSet(); // collect users that failed update of their profiles
			// updateProfile returns the IDs of targets whose profile could not be updated. Each
			// one becomes a message and an entry in the failure set.
			List failedUsers = copyFromProfile.updateProfile(copyToArray, false);
			for (ListIterator iter = failedUsers.listIterator(); iter.hasNext();)
			{
				String temp = (String) iter.next();
				errors.add("Failed to modify the profile.ini file for user: "+temp);
				failedSet.add(temp);
			}
			
			// A profile.ini log entry is written only when some profile-backed section (1, 2, 3,
			// 10 or 11) was selected.
			if (selectFlags[1] || selectFlags[2] || selectFlags[3] || selectFlags[10] || selectFlags[11])
			    IMAdminLogger.logCopyAction(theSession, copyToArray, null, "profile.ini", copyFrom, failedSet);
		}

		return errors;
	}

	/**
	 * content is written without encoding inside red text, so callers pass finished HTML text.
	 */
	public static void printProblemTable(JspWriter out, String content) throws IOException
	{
		out.println("<TABLE width=\"100%\" border=1 cellpadding=0 cellspacing=0 class=BgShadow><TR><TD>");
		out.println("<FONT color=\"red\">"+content+"</FONT>");
		out.println("</TD></TR>");
		out.println("</TABLE>");
	}
    /**
     * Writes the controls for one section, where which runs from 0 to 11 like selectFlags in
     * copySettings. Any other value prints a fallback line, and exceptions are printed into the
     * page.
     */
    public static void printSelectForm(JspWriter out, int which, String select)
    {
        int theSize, i;
        ListIterator iter;
        // A null select passes this check. A bad name prints a problem table and returns before
        // any profile is loaded.
        if (select != null && !isPlainName(select))
        {
            try
            {
                printProblemTable(out, "Invalid user name.");
            }
            catch (Throwable exc)
            {
            }
            return;
        }
        // The profile is loaded for every section, including the ones that do not use it.
        ViewerProfileManager vpm = new ViewerProfileManager(select);
        try
        {
            if (which == 0)
            {
            	// Section 0 offers the source user's template name from settings.cfg as a
            	// pre-ticked cTemplate checkbox.
            	IMProperties settings = new IMProperties();
            	settings.recRead(IMEnvBase.getEnv("USERS_DATA") + "/" + select + "/settings.cfg");
            	out.println("<TABLE width=\"100%\" border=1 cellpadding=0 cellspacing=0 class=BgShadow><TR><TD>");
            	String tempStr;
            	if ((tempStr = settings.getProperty("template")) != null)
            		out.println("<INPUT TYPE=CHECKBOX name=\"cTemplate\" value=\"" + tempStr
            	            + "\" CHECKED>Copy the report template named: " + tempStr);
            	else
            		out.println("<FONT color=\"red\">No XML report templates found for selected user.</FONT>");
                out.println("</TD></TR>");
                out.println("</TABLE>");
            }
            else if (which == 1)
            {
            	// Sections 1, 2 and 3 show a red notice and return at once when the source user
            	// has no profile.
            	if (!vpm.profileExists)
            	{
                    out.println("<TABLE width=\"100%\" border=1 cellpadding=0 cellspacing=0 class=BgShadow><TR><TD>");
                    out.println("<FONT color=\"red\">No profile found for selected user.</FONT>");
                    out.println("</TD></TR>");
                    out.println("</TABLE>");
                    return;
            	}

                Properties layouts = vpm.getSettingsForBlock("SavedLayouts");
                if (layouts == null) layouts = new Properties();
                // set the size of the select menu
                // based on number of saved layouts
                theSize = layouts.size();
                // The list box height is capped at 10 rows. For example, 25 layouts give a size of
                // 10, and 3 give 3.
                if (theSize > 10) theSize = 10;
                
	            // look for matching rules
	            Properties matchingRules = vpm.getMatchingRules();
	            if (matchingRules == null) matchingRules = new Properties();
	            Set ruleNames = new HashSet();
	            String ruleName;
	            String ruleKey;
	            
	            // The rule keys' prefixes are cut off, and the set removes duplicates. For
	            // example, "CT: Chest" and "MR: Chest" show as one "Chest", and choosing it copies
	            // both rules.
	            for (Enumeration en=matchingRules.propertyNames(); en.hasMoreElements(); )
	            {
	            	ruleKey = (String) en.nextElement();
	                ruleName = ruleKey.substring(ruleKey.indexOf(": ") + 2);
	                ruleNames.add(ruleName);
	            }
	            // size of the rules select menu
	            int rulesSize = ruleNames.size();
	            if (rulesSize > 10) rulesSize = 10;
	
	            out.println("<TABLE width=\"100%\" border=1 cellpadding=0 cellspacing=0 class=BgShadow><TR><TD class=BgMedDark>");
	            out.println("Saved Layouts:");
	            out.println("</TD></TR><TR><TD>");
	            out.println("<SELECT name=\"cLayouts\" MULTIPLE size="+theSize + " STYLE=\"width: 500px\">");
	            // Keys are sorted so the options appear in a stable alphabetical order.
	            String[] keys = layouts.keySet().toArray(new String[0]);
	            Arrays.sort(keys);
	            for (int j=0; j<keys.length; j++)
	            {
	                String key = keys[j];
	                // text shown for the option
	                String dEntities = key;
	                // layouts to select together with a smartlink
	                String layoutSeq = "";
	                // this is a smartlink
	                if (key.startsWith("*"))
	                {
	                    // For a SmartLink, the option text lists its existing member layouts in
	                    // braces, for example "*Link {A, B}", or "{ }" when none exist. layoutSeq
	                    // passes the same names, comma-joined, to the page's selectLayoutSeq
	                    // script.
	                    Vector entityVec = new Vector();
	                    String value = layouts.getProperty(key);
	                    if (value != null)
	                    {
	                        String separator = "*";
	                        String dPart = "SmartLinkSet*";
	
	                        // This uses the same two separator formats as the SmartLink expansion
	                        // in copySettings.
	                        int pos = value.indexOf(dPart);
	                        if (pos == -1) // try old format
	                        {
	                            separator = "_";
	                            dPart = "SmartLinkSet_";
	                            pos = value.indexOf(dPart);
	                        }
	                        if (pos != -1)
	                        {
	                            StringTokenizer st = new StringTokenizer(value.substring(pos+dPart.length()),
	                                    separator);
	                            while (st.hasMoreTokens())
	                            {
	                                String part = st.nextToken();
	                                while (part.startsWith(" ")) part = part.substring(1);
	                                if (layouts.containsKey(part))
	                                    entityVec.add(part);
	                            }
	                        }
	                    }
	                    if (entityVec.isEmpty())
	                    {
	                        dEntities = key + " { }";
	                    }
	                    else
	                    {
	                        StringBuffer dContent = new StringBuffer();
	                        StringBuffer URLPart = new StringBuffer();
	                        for (Iterator iterator = entityVec.iterator(); iterator.hasNext();)
	                        {
	                            String temp = (String) iterator.next();
	                            dContent.append(", ").append(temp);
	                            URLPart.append(",").append(Helper.htmlEncode(temp));
	                        }
	                        // The substring calls drop the leading ", " from the text and the
	                        // leading "," from the sequence.
	                        dEntities = key + " {" + dContent.substring(2) + "}";
	                        layoutSeq = URLPart.substring(1);
	                    }
	                }
	                
	                String encodedKey = Helper.htmlEncode(key);
	                // The option id and value are the HTML-encoded key, which is posted back as
	                // cLayouts.
	                out.println("<OPTION id=\""+encodedKey+"\" value=\""+encodedKey+"\" onclick=\"javascript:selectLayoutSeq('"+layoutSeq+"');\">"+Helper.htmlEncode(dEntities));
	            }
	            out.println("</SELECT>");
	            printSelectScript(out, "document.userSelectForm.cLayouts");
	            out.println("</TD></TR>");
	
	            out.println("<TR><TD class=BgMedDark>");
	            out.println("Matching rules for:");
	            out.println("</TD></TR><TR><TD>");
	            out.println("<SELECT name=\"cRules\" MULTIPLE size="+rulesSize + " STYLE=\"width: 400px\">");
	            keys = (String[]) ruleNames.toArray(new String[0]);
	            Arrays.sort(keys);
	            String keyName;
	            for (int j=0; j<keys.length; j++)
	            {
	                keyName = Helper.htmlEncode(keys[j]);
	                // Rules post their names as cRules. The onmouseup handler calls the page's
	                // selectLayout script.
	                out.println("<OPTION value=\""+keyName+"\" onmouseup=\"javascript:selectLayout();\"><font color=red>"+keyName+"</font>");
	            }
	            out.println("</SELECT>");
	            printSelectScript(out, "document.userSelectForm.cRules");
	            out.println("</TD></TR>");
	            out.println("</TABLE>");
            }
            else if (which == 2)
            {
            	if (!vpm.profileExists)
            	{
                    out.println("<TABLE width=\"100%\" border=1 cellpadding=0 cellspacing=0 class=BgShadow><TR><TD>");
                    out.println("<FONT color=\"red\">No profile found for selected user.</FONT>");
                    out.println("</TD></TR>");
                    out.println("</TABLE>");
                    return;
            	}

                // Presets are profile blocks whose names start with "Modality\" and contain
                // LightSettings, listed in sorted order. The posted cPresets values are used
                // directly as block names when cropping.
                List dList = new LinkedList();
                String[] blockNames = vpm.getBlockNames();
                Arrays.sort(blockNames);
                String dName;
                for (i=0; i<blockNames.length; i++)
                {
                    dName = blockNames[i];
                    if (dName.startsWith("Modality\\"))
                    {
                        if (dName.indexOf("LightSettings") != -1)
                            dList.add(dName);
                    }
                }
                theSize = dList.size();
                if (theSize > 10) theSize = 10;
                iter = dList.listIterator();
                out.println("<TABLE width=\"100%\" border=1 cellpadding=0 cellspacing=0 class=BgShadow><TR><TD>");
                out.println("<SELECT name=\"cPresets\" MULTIPLE size="+theSize + " STYLE=\"width: 400px\">");
                while (iter.hasNext())
                {
                    dName = (String) iter.next();
                    out.println("<OPTION value=\""+dName+"\" >"+dName);
                }
                out.println("</SELECT>");
                printSelectScript(out, "document.userSelectForm.cPresets");
                out.println("</TD></TR>");
                out.println("</TABLE>");
            }
            else if (which == 3)
            {
            	if (!vpm.profileExists)
            	{
                    out.println("<TABLE width=\"100%\" border=1 cellpadding=0 cellspacing=0 class=BgShadow><TR><TD>");
                    out.println("<FONT color=\"red\">No profile found for selected user.</FONT>");
                    out.println("</TD></TR>");
                    out.println("</TABLE>");
                    return;
            	}

                // Section 3 shows one pre-ticked checkbox that posts cOverlay as "yes".
                out.println("<TABLE width=\"100%\" border=1 cellpadding=0 cellspacing=0 class=BgShadow><TR><TD>");
                out.println("<INPUT TYPE=CHECKBOX name=\"cOverlay\" value=\"yes\" CHECKED>Copy DICOM field settings");
                out.println("</TD></TR>");
                out.println("</TABLE>");
            }
            else if (which == 4)
            {
            	// Section 4 lists the .tmplt files in the source's report_templates folder with
            	// the extension removed. For example, "chest.tmplt" shows as "chest". getName
            	// holds no "/", so lastIndexOf gives -1 and the cut starts at 0.
            	File toProcess = new File(IMEnvBase.getEnv("USERS_DATA")+"/"+select+"/report_templates");
            	List dList = new LinkedList();
            	if (toProcess.isDirectory())
            	{
            		File[] fArray = toProcess.listFiles(new FilterNames(".tmplt", 2));
            		Arrays.sort(fArray, new FileComparator(0));
            		String tempStr;
            		for (i = 0; i<fArray.length; i++)
            		{
            			tempStr = fArray[i].getName();
            			dList.add(tempStr.substring(tempStr.lastIndexOf("/")+1, tempStr.indexOf(".tmplt")));
            		}
            	}

                out.println("<TABLE width=\"100%\" border=1 cellpadding=0 cellspacing=0 class=BgShadow><TR><TD>");
                if (dList.size() > 0)
                {
                    theSize = dList.size();
                    if (theSize > 10) theSize = 10;
                    iter = dList.listIterator();
                    out.println("<SELECT name=\"cReportTemplates\" MULTIPLE size="+theSize + " STYLE=\"width: 400px\">");
                    while (iter.hasNext())
                    {
                        String dName = (String) iter.next();
                        out.println("<OPTION value=\""+dName+"\" >"+dName);
                    }
                    out.println("</SELECT>");
                    printSelectScript(out, "document.userSelectForm.cReportTemplates");
                }
                else
                    out.println("<FONT color=\"red\">No canned report templates for this user.</FONT>");
                out.println("</TD></TR>");
                out.println("</TABLE>");
            }
            // filters
            else if (which == 5)
    		{
            	// Section 5 lists the .rec files in the source's filters folder the same way. The
            	// names post as cFilterNames for copyLists.
            	File toProcess = new File(IMEnvBase.getEnv("USERS_DATA")+"/"+select+"/filters");
            	List dList = new LinkedList();
            	if (toProcess.isDirectory())
            	{
            		File[] fArray = toProcess.listFiles(new FilterNames(".rec", 2));
            		Arrays.sort(fArray, new FileComparator(0));
            		String tempStr;
            		for (i = 0; i<fArray.length; i++)
            		{
            			tempStr = fArray[i].getName();
            			dList.add(tempStr.substring(tempStr.lastIndexOf("/")+1, tempStr.indexOf(".rec")));
            		}
            	}

                out.println("<TABLE width=\"100%\" border=1 cellpadding=0 cellspacing=0 class=BgShadow><TR><TD>");
                if (dList.size() > 0)
                {
                    theSize = dList.size();
                    if (theSize > 10) theSize = 10;
                    iter = dList.listIterator();
                    out.println("<SELECT name=\"cFilterNames\" MULTIPLE size="+theSize + " STYLE=\"width: 400px\">");
                    while (iter.hasNext())
                    {
                        String dName = (String) iter.next();
                        out.println("<OPTION value=\""+dName+"\" >"+dName);
                    }
                    out.println("</SELECT>");
                    printSelectScript(out, "document.userSelectForm.cFilterNames");
                }
                else
                    out.println("<FONT color=\"red\">No worklist filter definitions for this user.</FONT>");
                out.println("</TD></TR>");
                out.println("</TABLE>");
    		}
            // passwords        
            else if (which == 6)
            {
                out.println("<TABLE width=\"100%\" border=0 cellpadding=0 cellspacing=0 class=BgShadow><TR><TD>");
                // Ticking this box posts cPassResetType as "default". The change function below
                // then disables both password fields while the box is ticked.
                out.print("<input type=\"checkbox\" name=\"cPassResetType\" value=\"default\" id=\"checker\" onclick=\"change()\"> ");
                out.println("Use system default password for all selected users<BR>");
                out.println("</TD></TR><TR><TD><TABLE border=0 cellpadding=0 cellspacing=0 class=BgShadow>");
                // The password fields come from the page's writePasswordInput script with the ids
                // pwd_1 and pwd_2, which change() looks up.
                out.println("<TR><TD>Enter new password: </TD><TD><script language=\"javascript\">writePasswordInput(\"pwd_1\");</script></TD></TR>");
                out.println("<TR><TD>Confirm new password: </TD><TD><script language=\"javascript\">writePasswordInput(\"pwd_2\");</script></TD></TR>");
                out.println("</TABLE></TD></TR>");
                out.println("</TABLE>");
                out.println("<script language=\"JavaScript\">");
                out.println("\tfunction change() {");
                out.println("\t\tfor (var i=1; i<3; i++) {");
                out.println("\t\t\tvar obj=document.getElementById(\"pwd_\"+i)");
                out.println("\t\t\tif (document.getElementById(\"checker\").checked == true) {");
                out.println("\t\t\t\tobj.disabled = true;");
                out.println("\t\t\t}");
                out.println("\t\t\telse {");
                out.println("\t\t\t\tobj.disabled = false;");
                out.println("\t\t\t}");
                out.println("\t\t}");
                out.println("\t}");
                out.println("</script>");
            }
            else if (which == 7)
            {
            	// This box starts unticked, and copySettings resets rights only when it is posted
            	// as "true".
            	out.println("<INPUT TYPE=\"CHECKBOX\" NAME=\"cResetRights\" VALUE=\"true\"> Reset user rights");
            }
            else if (which == 8)
            {
            	out.println("<TABLE width=\"100%\" border=1 cellpadding=0 cellspacing=0 class=BgShadow><TR><TD>");
                out.println("<INPUT TYPE=CHECKBOX name=\"cPreferences\" value=\"yes\" CHECKED>Copy Preferences");
                out.println("</TD></TR>");
                out.println("</TABLE>");
            }
            else if (which == 9)
            {
                // Section 9 is offered only when the source user has a calendarSettings.cfg file.
                String fName = IMEnvBase.getEnv("USERS_DATA") + "/" + select + "/calendarSettings.cfg";
                File toCheck = new File(fName);
                if (!toCheck.exists())
                {
                    out.println("<TABLE width=\"100%\" border=1 cellpadding=0 cellspacing=0 bgcolor=\"" + Defs.colPatEditData
                            + "\"><TR><TD>");
                    out.println("<FONT color=\"red\">No Calendar settings found for selected user.</FONT>");
                    out.println("</TD></TR>");
                    out.println("</TABLE>");
                    return;
                }

                out.println("<TABLE width=\"100%\" border=1 cellpadding=0 cellspacing=0 bgcolor=\"" + Defs.colPatEditData
                    + "\"><TR><TD>");
                out.println("<INPUT TYPE=CHECKBOX name=\"cCalendar\" value=\"yes\" CHECKED>Copy Calendar settings");
                out.println("</TD></TR>");
                out.println("</TABLE>");
            }
            else if (which == 10)
            {
            	if (!vpm.profileExists)
            	{
            	    printProblemTable(out, "No profile found for selected user.");
                    return;
            	}

            	// Section 10 checks in turn for the General block, the ActionMacros entry and at
            	// least one entry. Each missing piece prints its own notice and returns.
            	Properties macros = vpm.getSettingsForBlock("General");
                if (macros == null)
                {
            	    printProblemTable(out, "No General data found in the profile for selected user.");
                    return;
                }

                String tempStr = macros.getProperty("ActionMacros");
                if (tempStr == null)
                {
            	    printProblemTable(out, "No keyboard macros found in the profile for selected user.");
                    return;
                }
                StringTokenizer tokenizer = new StringTokenizer(tempStr, "|");
                // The list height is the number of "|" entries and, unlike the other lists, is not
                // capped at 10.
                theSize = tokenizer.countTokens();

                if (theSize == 0)
                {
            	    printProblemTable(out, "No keyboard macros found in the profile for selected user.");
                    return;
                }

                out.println("<TABLE width=\"100%\" border=1 cellpadding=0 cellspacing=0 class=BgShadow><TR><TD>");
                out.println("<SELECT name=\"cMacroNames\" MULTIPLE size="+theSize + " STYLE=\"width: 400px\">");
                StringTokenizer macroTokenizer;
                while (tokenizer.hasMoreTokens())
                {
                    String nextMacro = tokenizer.nextToken().trim();
                    macroTokenizer = new StringTokenizer(nextMacro, " ");
                    if (macroTokenizer.hasMoreTokens())
                    {
                        // The option value is the first word of the entry, the same word
                        // copySettings matches when it filters ActionMacros.
                        String macroName = macroTokenizer.nextToken().trim();
                        out.println("<OPTION value=\""+macroName+"\" >"+macroName);
                    }
                }
                out.println("</SELECT>");
                printSelectScript(out, "document.userSelectForm.cMacroNames");
                out.println("</TD></TR>");
                out.println("</TABLE>");
            }
            else if (which == 11)
            {
                if (!vpm.profileExists)
                {
                    out.println("<TABLE width=\"100%\" border=1 cellpadding=0 cellspacing=0 class=BgShadow><TR><TD>");
                    out.println("<FONT color=\"red\">"+LocalizedMessage.getSimpleMessage("IMADMIN_COPY_NO_PROFILE")+"</FONT>");
                    out.println("</TD></TR>");
                    out.println("</TABLE>");
                    return;
                }

                // Print layouts are read from the source's PrintPanelSrv block. A null or empty
                // result shows a notice instead of the list.
                Map layouts = parsePrintLayouts(vpm, select);
                if (layouts == null || layouts.isEmpty())
                {
                    out.println("<TABLE width=\"100%\" border=1 cellpadding=0 cellspacing=0 class=BgShadow><TR><TD>");
                    out.println("<FONT color=\"red\">"+LocalizedMessage.getSimpleMessage("IMADMIN_COPY_NO_PRINT_LAYOUT")+"</FONT>");
                    out.println("</TD></TR>");
                    out.println("</TABLE>");
                    return;
                }

                out.println("<TABLE width=\"100%\" border=1 cellpadding=0 cellspacing=0 class=BgShadow><TR><TD>");
                // Ticking "all" hides the layout list row and unticking shows it again, using the
                // page's $ helper. copySettings then keeps the whole block.
                out.println("<INPUT TYPE=CHECKBOX name=\"cPrintLayouts\" value=\"yes\" id='printLayoutsCB' onclick=\"this.checked?$('#printLayoutSelect').hide():$('#printLayoutSelect').show()\">"+LocalizedMessage.getSimpleMessage("IMADMIN_COPY_ALL_PRINT_LAYOUT"));
                out.println("</TD></TR>");

                String[] modalities = (String[])layouts.keySet().toArray(new String[0]);
                // The height counts modality headings as well as layouts. For example, two
                // modalities with 3 and 4 layouts give 9 rows, capped at 10.
                theSize = modalities.length;
                for (String modality : modalities)
                    theSize += ((Map)layouts.get(modality)).size();

                if (theSize > 10) theSize = 10;

                out.println("<TR id='printLayoutSelect'><TD>");
                out.println("<SELECT name=\"cPrintLayoutInstances\" MULTIPLE size="+theSize + " STYLE=\"width: 400px\">");
                // Modalities, and the layouts within each one, are sorted. Each option posts the
                // full rule string so that copySettings can rebuild PrintTemplates by
                // concatenation.
                Arrays.sort(modalities);

                for (String modality : modalities)
                {
                    out.println("<optgroup label=\"" + Helper.htmlEncode(modality) + "\">");

                    Map modalityLayouts = (Map)layouts.get(modality);
                    String[] layoutNames = (String[])modalityLayouts.keySet().toArray(new String[0]);
                    Arrays.sort(layoutNames);
                    for (String name : layoutNames)
                        out.println("<OPTION value=\"" + Helper.htmlEncode(((PrintLayoutRuleDescriptor)modalityLayouts.get(name)).getRuleString())
                        + "\" >" + Helper.htmlEncode(name));

                    out.println("</optgroup>");
                }

                out.println("</SELECT>");
                printSelectScript(out, "document.userSelectForm.cPrintLayoutInstances");
                out.println("</TD></TR>");
                out.println("</TABLE>");
            }
            else
            {
            	// Reached only for a which value outside 0 to 11.
            	out.println("that should not happen");
            }
        }
        catch (Exception exc)
        {
        	try
			{
				// The exception text is written into the page. A failure while writing it is
				// ignored.
				out.println(Helper.throwable2String(exc));
			}
			catch (Throwable exc2)
			{
			}
        }
	}

    /**
     * start must be the index of an opening parenthesis. The scan counts nesting and skips the
     * character after each backslash, then returns the index of the matching ")" or -1. For
     * example, "(a(b)c)" from 0 gives 6, while "(a\)" gives -1 because the escaped ")" is skipped.
     */
    static int findMatchingParenthesis(String str, int start)
    {
        int level = 1, loop1;
        boolean hasEscape = false;

        for (loop1 = start + 1; loop1 < str.length() && level > 0; loop1++)
        {
            // previous was the escape character
            if (hasEscape)
            {
                // A character after a backslash is never counted as a parenthesis.
                hasEscape = false;
            }
            // if we find the escape character set the flag
            else if (str.charAt(loop1) == '\\')
                hasEscape = true;
            // otherwise see if we have a match
            else if (str.charAt(loop1) == '(')
                level++;
            else if (str.charAt(loop1) == ')')
                if (--level == 0)
                    return loop1;
        }

        // error case no matching parenthesis found
        return -1;
    }

    /**
     * This function converts a string representation of the print templates from the viewer
     * profile to a Map of PrintLayoutRuleDescriptor objects.  The resulting Map maps each
     * modality to a Map of layout names and their rule descriptors.
     * @param dataStr the print layouts string from the viewer profile
     * @param userId the user whose profile is parsed, used in error messages
     */
    public static Map<String, Map<String, PrintLayoutRuleDescriptor>> parsePrintLayouts(
        String dataStr, String userId)
    {
        // A null string gives null, while an empty string gives an empty map.
        if (dataStr == null)
            return null;

        Map<String, Map<String, PrintLayoutRuleDescriptor>> result =
            new HashMap<String, Map<String, PrintLayoutRuleDescriptor>>();

        // Groups must follow one another with no gap. Each pass parses one "(...)" group and jumps
        // past its closing parenthesis.
        for (int loop1 = 0; loop1 < dataStr.length();)
        {
            // should begin with left parenthesis - first find end of print layout
            if (dataStr.charAt(loop1) == '(')
            {
                // find the end
                int endPos = findMatchingParenthesis(dataStr, loop1);

                // A match always lies after loop1, so this test is the same as checking that a
                // match was found.
                if (endPos > 0)
                {
                    // we have found end of string this is a properly formed layout string
                    PrintLayoutRuleDescriptor ruleDesc = new PrintLayoutRuleDescriptor(dataStr.
                        substring(loop1, endPos + 1));
                    // Layouts are grouped by modality, then by name. A later layout with the same
                    // name in the same modality replaces the earlier one.
                    if (! result.containsKey(ruleDesc.m_modality))
                        result.put(ruleDesc.m_modality, new HashMap<String, PrintLayoutRuleDescriptor>());
                    result.get(ruleDesc.m_modality).put(ruleDesc.m_name, ruleDesc);
                    loop1 = endPos + 1;
                }
                else
                {
                    // end of string not found - error
                    Helper.ERRORLOG("misformed PrintLayouts property in the PrintPanelSrv section of the " +
                        "viewer profile of " + userId + ": " + dataStr);
                    // An unbalanced group, or any character other than "(" where a group should
                    // start, is logged. The layouts parsed up to that point are returned.
                    return result;
                }
            }
            else
            {
                // the layouts string is misformed - fail
                Helper.ERRORLOG("misformed PrintLayouts property in the PrintPanelSrv section of the " +
                    "viewer profile of " + userId + ": " + dataStr);
                return result;
            }
        }

        return result;
    }

    private static Map<String, Map<String, PrintLayoutRuleDescriptor>> parsePrintLayouts(
        ViewerProfileManager profile, String userId)
    {
        // When the source has no PrintPanelSrv block, getProperty throws NullPointerException,
        // which is caught here so the method returns null, just as it does for a missing profile.
        if ((profile != null) && profile.profileExists)
        {
             try
             {
                Properties printPanelProps = profile.getSettingsForBlock("PrintPanelSrv");
                return parsePrintLayouts(
                        printPanelProps.getProperty("PrintTemplates"), userId);
             }
             catch (NullPointerException ex)
             { }
        }
        return null;
    }

    /**
     * This subclass embodies the print layout rule descriptors that are used to define the
     * modality of a layout and if a layout is the default for that particular modality.
     * The rule string holds the print series name, a flag marking the layout as default
     * for its modality, and the modality value.
     */
    static class PrintLayoutRuleDescriptor
    {
        // members
        /** denotes the modality of this rule */
        public final String m_modality;
        /** denotes the name of the layout */
        public final String m_name;
        // String containing the rule
        private final StringBuilder m_ruleStr;
        // position of the default flag
        private final int m_defPos;

        /**
         * Parses the given rule string.
         */
        public PrintLayoutRuleDescriptor(String rule)
        {
            // init the rule string
            m_ruleStr = new StringBuilder(rule);

            // parse the rule to determine the key content
            // find the print series instance name
            int begPos = 3, endPos;

            // see if double parenthesis were used
            boolean dblParen = (rule.charAt(begPos) == '(');

            // The series name starts at index 3. In parentheses it may contain spaces; otherwise
            // it ends at the next space. For example, in "(L Chest 1 CT x)" the name is "Chest"
            // (indexes 3 to 7), and in "(L (My Chest) 0 CT x)" it is "My Chest".
            if (dblParen)
            {
                // advance the parsing beyond the first parenthesis
                ++begPos;
                // the end position is determined by finding the matching parenthesis
                endPos = findMatchingParenthesis(rule, begPos - 1);
            }
            else
            {
                // otherwise the name ends at the next space
                endPos = rule.indexOf(' ', begPos);
            }
            // extract the series name
            m_name = rule.substring(begPos, endPos);

            // compute the default position member
            m_defPos = (dblParen ? endPos + 2 : endPos + 1);

            // now determine the modality
            begPos = m_defPos + 2;
            // The flag is a single character, followed by a space before the modality, which is
            // read the same way as the name. For example, in "(L Chest 1 CT x)" the flag is at
            // index 9 and the modality "CT" starts at 11.
            dblParen = (rule.charAt(begPos) == '(');

            // A parenthesised modality ends at its matching parenthesis; otherwise it ends at the
            // next space.
            if (dblParen)
            {
                // advance the parsing beyond the first parenthesis
                ++begPos;
                // the end position is determined by finding the matching parenthesis
                endPos = findMatchingParenthesis(rule, begPos - 1);
            }
            else
            {
                // otherwise the modality ends at the next space
                endPos = rule.indexOf(' ', begPos);
            }

            // extract the modality value
            m_modality = rule.substring(begPos, endPos);
        }

        /**
         * This method determines if the layout indexed by this descriptor is a default layout
         * for its modality.
         * @return boolean value true - if the layout is default false otherwise
         */
        public boolean isDefault()
        {
            // Only the character "1" at the flag position counts as default.
            return m_ruleStr.charAt(m_defPos) == '1';
        }

        /**
         * This method sets if the layout indexed by this descriptor should be default for its
         * modality.
         * @param isDef boolean value true if the layout should be default false otherwise
         */
        public void setDefault(boolean isDef)
        {
            // Changes only the flag character in the buffer, so getRuleString reflects it while
            // the name and modality stay as parsed.
            m_ruleStr.setCharAt(m_defPos, (isDef ? '1' : '0'));
        }

        /**
         * This method retrieves the rule string this descriptor represents
         * @return String the rule string that this class represents.
         */
        public String getRuleString()
        {
            // Returns the buffer's current text, including any flag change made by setDefault.
            return m_ruleStr.toString();
        }

    }
}
