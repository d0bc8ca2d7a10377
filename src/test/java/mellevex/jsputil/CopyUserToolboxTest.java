/*
 * Tests CopyUserToolbox.copySettings, its select forms and its print-layout parsing against a
 * temporary users folder and the USERACCESS table. Before each test alice gets a full set of files
 * and a profile, the targets cu_bob and cu_carol get empty folders and rows in USERACCESS, and
 * afterwards their rows are deleted. copy sends a request that copies from alice to both targets,
 * with cSelect choosing the parts; each test first expects an empty error list, then checks the
 * files, profile blocks, rows and admin log.
 */
package mellevex.jsputil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import mellevex.TestRequest;
import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.jasper.runtime.BodyContentImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CopyUserToolboxTest
{
	/**
	 * Alice's profile.ini. It holds General action macros, saved layouts (the *Trauma entry names
	 * CT 2x2 and MR 1x1), rules, two CT preset blocks, two tag blocks and print templates whose
	 * names contain nested parentheses.
	 */
	static final String PROFILE = "[General]\nActionMacros=ZOOM z|PAN p|\n"
		+ "[SavedLayouts]\nCT 2x2=ct\nMR 1x1=mr\n*Trauma=SmartLinkSet*CT 2x2*MR 1x1\nSpine=sp\n"
		+ "[Rules]\nRules=1 16 CT 2x22 CT1 26 MR 1x12 MR\n"
		+ "[Modality\\CT\\LightSettings]\nW=4\n[Modality\\CT\\Zoom]\nZ=2\n[TagSavedLabel2CT]\nF=1\n[TagSettings]\nF=2\n"
		+ "[PrintPanelSrv]\nPrinter=lp0\nPrintTemplates=(L CT-Chest 1 CT 2x2)(L (MR Head (axial)) 1 MR 1x1)\n";
	static final String[] TO = { "cu_bob", "cu_carol" };
	Path m_users;

	@Before
	public void makeUsers() throws Exception
	{
		m_users = Files.createTempDirectory("users");
		// The users folder and the admin log are passed to the code under test as system
		// properties, so each test writes to its own temporary folder.
		System.setProperty("USERS_DATA", m_users.toString());
		System.setProperty("ADMINLOG", m_users + "/admin.log");
		write("alice/profile.ini", PROFILE);
		write("alice/settings.cfg", "template=chest\n");
		write("alice/report_templates/chest.tmplt", "C");
		write("alice/filters/today.rec", "T");
		write("alice/preferences.cfg", "P");
		write("alice/calendarSettings.cfg", "K");
		// The targets start with empty folders, so any file found there afterwards was copied.
		for (String to : TO) Files.createDirectory(m_users.resolve(to));
		// The different VERSION values let setsPasswordsAndRights see each password change add one
		// per user: 1 to 2 to 3 and 5 to 6 to 7.
		sql("INSERT INTO USERACCESS (ID, PASSWD, VERSION, RIGHTS) VALUES ('cu_bob', 'x', 1, 'adm'), ('cu_carol', 'y', 5, 'rw')");
	}

	@After
	public void dropUsers() throws Exception
	{
		// Removes the rows makeUsers inserted, so each test starts from the same passwords,
		// versions and rights.
		sql("DELETE FROM USERACCESS WHERE ID LIKE 'cu\\_%'");
	}

	void write(String a_file, String a_text) throws Exception
	{
		// Creates the parent folders first, so nested paths such as
		// alice/report_templates/chest.tmplt can be written.
		Files.createDirectories(m_users.resolve(a_file).getParent());
		Files.write(m_users.resolve(a_file), a_text.getBytes());
	}

	String read(String a_file) throws Exception
	{
		return new String(Files.readAllBytes(m_users.resolve(a_file)));
	}

	static void sql(String a_sql) throws Exception
	{
		try (Statement st = IMEnv.getDB().createStatement())
		{
			st.executeUpdate(a_sql);
		}
	}

	/** copySettings from alice to cu_bob and cu_carol on a request with these fields; "|" parts several values */
	static List<String> copy(String... a_fields) throws Exception
	{
		TestRequest request = new TestRequest().set("cCopyFrom", "alice").set("cCopyTo", TO);
		// Arguments come in name/value pairs, and "|" splits a value into several: "o_0|o_4" sets
		// cSelect to {o_0, o_4}.
		for (int i = 0; i < a_fields.length; i += 2) request.set(a_fields[i], a_fields[i + 1].split("\\|"));
		// copySettings returns its error messages; an empty list means every selected part was
		// copied.
		return CopyUserToolbox.copySettings(request.session());
	}

	static String form(int a_which, String a_user) throws Exception
	{
		// A BodyContentImpl with no enclosing writer buffers what printSelectForm prints, and
		// getString reads it back.
		BodyContentImpl out = new BodyContentImpl(null);
		CopyUserToolbox.printSelectForm(out, a_which, a_user);
		return out.getString();
	}

	@Test
	public void copiesFiles() throws Exception
	{
		// The pairs and the form test match o_0 to the template, o_4 to report templates, o_5 to
		// filters, o_8 to preferences and o_9 to the calendar.
		assertEquals(Arrays.asList(), copy("cSelect", "o_0|o_4|o_5|o_8|o_9", "cTemplate", "chest", "cReportTemplates", "chest",
			"cFilterNames", "today", "cPreferences", "yes", "cCalendar", "yes"));
		for (String to : TO)
		{
			assertTrue(read(to + "/settings.cfg").contains("template=chest"));
			assertEquals("C", read(to + "/report_templates/chest.tmplt"));
			assertEquals("T", read(to + "/filters/today.rec"));
			assertEquals("P", read(to + "/preferences.cfg"));
			assertEquals("K", read(to + "/calendarSettings.cfg"));
		}
		String log = read("admin.log");
		// Log lines are tab-separated: target user, kind, file, action and source user; a copied
		// filter is logged as COPY.
		assertTrue(log.contains("cu_carol\tWORKLISTFILTER\ttoday.rec\tCOPY\talice"));
		// settings.cfg is logged as MODIFY with an empty kind column, since the template setting
		// is written into the target's settings file.
		assertTrue(log.contains("cu_bob\t\tsettings.cfg\tMODIFY\talice"));
	}

	@Test
	public void copiesProfileParts() throws Exception
	{
		// o_1 covers layouts and rules, o_2 presets, o_3 overlay, o_10 action macros and o_11
		// print layouts, each with its own field for the chosen entries.
		assertEquals(Arrays.asList(), copy("cSelect", "o_1|o_2|o_3|o_10|o_11", "cLayouts", "*Trauma", "cRules", "MR",
			"cPresets", "Modality\\CT\\LightSettings", "cOverlay", "yes", "cMacroNames", "PAN",
			"cPrintLayoutInstances", "(L (MR Head (axial)) 1 MR 1x1)"));
		for (String to : TO)
		{
			ViewerProfileManager vpm = new ViewerProfileManager(to);
			// Choosing *Trauma also brings the two layouts it names, but not Spine.
			assertEquals("[*Trauma, CT 2x2, MR 1x1]", new TreeSet<Object>(vpm.getSettingsForBlock("SavedLayouts").keySet()).toString());
			// Only the MR rule was chosen, and it arrives numbered 001.
			assertEquals("{001: MR=MR 1x1}", vpm.getMatchingRules().toString());
			assertEquals("4", vpm.getSettingsForBlock("Modality\\CT\\LightSettings").getProperty("W"));
			// Only the chosen preset block is copied; the other CT block, Zoom, stays absent.
			assertNull(vpm.getSettingsForBlock("Modality\\CT\\Zoom"));
			// cOverlay copies both tag blocks, TagSavedLabel2CT and TagSettings.
			assertEquals("1", vpm.getSettingsForBlock("TagSavedLabel2CT").getProperty("F"));
			assertEquals("2", vpm.getSettingsForBlock("TagSettings").getProperty("F"));
			// Only the PAN macro is copied, in the same "name key|" form it has in the source.
			assertEquals("PAN p|", vpm.getSettingsForBlock("General").getProperty("ActionMacros"));
			assertEquals("(L (MR Head (axial)) 1 MR 1x1)", vpm.getSettingsForBlock("PrintPanelSrv").getProperty("PrintTemplates"));
		}
	}

	@Test
	public void allPrintLayoutsReplaceTheBlockOfEachTarget() throws Exception
	{
		// The targets already have their own printer and template, so comparing the whole block
		// afterwards shows that Printer is replaced too, not only PrintTemplates.
		for (String to : TO) write(to + "/profile.ini", "[PrintPanelSrv]\nPrinter=lp1\nPrintTemplates=(L CT-Old 1 CT 1x1)\n");
		// cPrintLayouts copies every print layout, not just chosen ones.
		assertEquals(Arrays.asList(), copy("cSelect", "o_11", "cPrintLayouts", "yes"));
		for (String to : TO)
			assertEquals(new ViewerProfileManager("alice").getSettingsForBlock("PrintPanelSrv"),
				new ViewerProfileManager(to).getSettingsForBlock("PrintPanelSrv"));
	}

	@Test
	public void setsPasswordsAndRights() throws Exception
	{
		assertEquals(Arrays.asList(), copy("cSelect", "o_6|o_7", "pwd1", "secret", "pwd2", "secret", "cResetRights", "true"));
		// Each row reads ID, password hash, VERSION, RIGHTS, PWDCHANGE: passwords are stored
		// through Helper.encodePwd, the version goes up by one, rights are reset to "g" and
		// PWDCHANGE becomes 1.
		assertEquals("cu_bob " + Helper.encodePwd("secret") + " 2 g 1,cu_carol " + Helper.encodePwd("secret") + " 6 g 1,", rows());
		assertEquals(Arrays.asList(), copy("cSelect", "o_6", "cPassResetType", "default"));
		// The default reset type sets each password to the user name followed by "1", e.g.
		// "cu_bob1".
		assertEquals("cu_bob " + Helper.encodePwd("cu_bob1") + " 3 g 1,cu_carol " + Helper.encodePwd("cu_carol1") + " 7 g 1,", rows());
		String log = read("admin.log");
		// The log masks both password values but shows the version change.
		assertTrue(log.contains("cu_carol\tUSERACCESS\t\tMODIFY\tPASSWD: ***** -> *****, VERSION: 5 -> 6"));
		assertTrue(log.contains("cu_carol\tUSERACCESS\t\tMODIFY\tRIGHTS: rw -> g"));
	}

	static String rows() throws Exception
	{
		StringBuilder rows = new StringBuilder();
		try (Statement st = IMEnv.getDB().createStatement();
			ResultSet rs = st.executeQuery("SELECT ID, PASSWD, VERSION, RIGHTS, PWDCHANGE FROM USERACCESS WHERE ID LIKE 'cu\\_%' ORDER BY ID"))
		{
			while (rs.next())
				rows.append(rs.getString(1)).append(' ').append(rs.getString(2)).append(' ').append(rs.getInt(3)).append(' ')
					.append(rs.getString(4)).append(' ').append(rs.getInt(5)).append(',');
		}
		return rows.toString();
	}

	@Test
	public void returnsErrors() throws Exception
	{
		// A source name with a path in it is rejected before anything is copied.
		assertEquals(Arrays.asList("Invalid user name: ../x"), CopyUserToolbox.copySettings(
			new TestRequest().set("cCopyFrom", "../x").set("cSelect", "o_0").session()));
		assertEquals(Arrays.asList("The second password typed doesn't match the first one, changing passwords failed"),
			copy("cSelect", "o_6", "pwd1", "secret", "pwd2", "secreT"));
		assertEquals(Arrays.asList("No password typed, changing passwords failed."), copy("cSelect", "o_6", "pwd1", ""));
		assertEquals(Arrays.asList("Invalid filter name: ../f"), copy("cSelect", "o_5", "cFilterNames", "../f"));
		// A target without a row or folder gets one error per failing part, and the other parts
		// still run.
		assertEquals(Arrays.asList("Failed to reset rights for user: cu_nobody", "Failed to modify the profile.ini file for user: cu_nobody"),
			CopyUserToolbox.copySettings(new TestRequest().set("cCopyFrom", "alice").set("cCopyTo", "cu_nobody")
				.set("cSelect", "o_7").set("cResetRights", "true").session()));
		// None of the failing calls above changed a row.
		assertEquals("cu_bob x 1 adm 0,cu_carol y 5 rw 0,", rows());
		// Without cCopyTo there is nothing to copy into, and that is not an error.
		assertEquals(Arrays.asList(), CopyUserToolbox.copySettings(new TestRequest().set("cCopyFrom", "alice")
			.set("cSelect", "o_0").set("cTemplate", "chest").session()));
	}

	@Test
	public void retryFormKeepsTheSourceUser() throws Exception
	{
		BodyContentImpl out = new BodyContentImpl(null);
		// The source user name is HTML-encoded in the hidden field of the retry form.
		CopyUserToolbox.nothingSelected(out, "dr \"x\" & co");
		assertTrue(out.getString(), out.getString().contains("name=\"cCopyFrom\" value=\"dr &quot;x&quot; &amp; co\">"));
	}

	@Test
	public void listsWhatTheSourceUserHas() throws Exception
	{
		// expected[i] lists strings that form i must contain for alice: the template, layouts with
		// their sequence and rule modalities, presets, overlay, report templates, filters,
		// password input, rights, preferences, calendar, macros and print layouts grouped by
		// modality.
		String[][] expected = { { "value=\"chest\"" },
			{ ">*Trauma {CT 2x2, MR 1x1}", "selectLayoutSeq('CT 2x2,MR 1x1')", "<OPTION value=\"CT\"", "<OPTION value=\"MR\"" },
			{ "value=\"Modality\\CT\\LightSettings\"" }, { "cOverlay" }, { "value=\"chest\"" }, { "value=\"today\"" },
			{ "writePasswordInput(\"pwd_1\")" }, { "cResetRights" }, { "cPreferences" }, { "cCalendar" },
			{ "value=\"ZOOM\"", "value=\"PAN\"" },
			{ "<optgroup label=\"MR\">\n<OPTION value=\"(L (MR Head (axial)) 1 MR 1x1)\" >MR Head (axial)" } };
		for (int i = 0; i < expected.length; i++)
			for (String part : expected[i])
				assertTrue(i + ": " + part, form(i, "alice").contains(part));
		// Form 2 offers only the preset block that is chosen in the other tests; the Zoom block is
		// not listed.
		assertFalse(form(2, "alice").contains("Zoom"));
		// cu_bob has no files or profile, so each of these forms shows a red "No" instead of
		// choices.
		for (int i : new int[] { 0, 1, 4, 5, 9, 10, 11 })
			assertTrue(form(i, "cu_bob").contains("<FONT color=\"red\">No"));
	}

	@Test
	public void parsesPrintLayouts()
	{
		// The result is keyed by modality, then by layout name; parentheses group names that
		// contain blanks, and an escaped "\)" stays in the name.
		Map<String, Map<String, CopyUserToolbox.PrintLayoutRuleDescriptor>> layouts =
			CopyUserToolbox.parsePrintLayouts("(L (A (b\\)) c) 1 (M R) x)(L D 0 CT x)", "u");
		CopyUserToolbox.PrintLayoutRuleDescriptor rule = layouts.get("M R").get("A (b\\)) c");
		// The "1" after the layout name marks the default.
		assertTrue(rule.isDefault());
		rule.setDefault(false);
		// The rule string is rebuilt from the parts, with the changed default flag written as 0.
		assertEquals("(L (A (b\\)) c) 0 (M R) x)", rule.getRuleString());
		assertFalse(layouts.get("CT").get("D").isDefault());
		// An entry without its closing parenthesis is dropped, and D, before it, is kept.
		assertEquals(Collections.singleton("D"), CopyUserToolbox.parsePrintLayouts("(L D 0 CT x)(L E 1 CT", "u").get("CT").keySet());
		// Text before the first "(" yields no layouts at all.
		assertEquals(0, CopyUserToolbox.parsePrintLayouts("x(L D 0 CT x)", "u").size());
	}
}
