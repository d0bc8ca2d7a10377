/*
 * Tests ViewerProfileManager against profile.ini files in a temporary users directory: makeUsers
 * builds a fresh directory before each test, points USERS_DATA at it and writes five profiles
 * whose blocks overlap with or are missing from the src template. Tests build managers by user
 * name, run updates, cropping or writes, and then read the profiles back through new managers. The
 * rules and printLayouts helpers flatten matching rules and print templates into sorted strings,
 * so the assertions compare plain text.
 */
package mellevex.jsputil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

public class ViewerProfileManagerTest
{
	/**
	 * Root of this test's profiles; each user gets a subdirectory holding profile.ini.
	 */
	Path m_users;

	@Before
	public void makeUsers() throws Exception
	{
		m_users = Files.createTempDirectory("users");
		// Set before any manager is built, so every manager in a test works on this test's
		// directory.
		System.setProperty("USERS_DATA", m_users.toString());
		// The src template has macros, a CT layout, one rule, Version 3 and two print templates;
		// bob overlaps it, carol lacks General and SavedLayouts and has Version 2, dave has no
		// Rules block, and erin's rule line is malformed.
		write("src", "[General]\nActionMacros=PAN p|\n[SavedLayouts]\nCT=ct\n[Rules]\nRules=1 12 CT2 CT\nVersion=3\n"
			+ "[PrintPanelSrv]\nPrintTemplates=(L Chest 1 CT x)(L Head 1 MR x)\n");
		write("bob", "[General]\nActionMacros=OLD o|\nLang=en\n[SavedLayouts]\nMine=m\n[Rules]\nRules=1 14 Mine2 MY\n"
			+ "[PrintPanelSrv]\nPrintTemplates=(L Chest 0 CT y)(L Old 1 CT y)\n");
		write("carol", "[PrintPanelSrv]\nPrinter=lp1\n[Rules]\nVersion=2\n");
		write("dave", "[General]\nLang=de\n");
		write("erin", "[Rules]\nRules=x\n");
	}

	void write(String a_user, String a_profile) throws Exception
	{
		// createDirectory throws if the user already exists, so each user is written once per
		// test.
		Files.createDirectory(m_users.resolve(a_user));
		Files.write(m_users.resolve(a_user + "/profile.ini"), a_profile.getBytes());
	}

	/** the rules by name, the numbers dropped */
	static Map<String, String> rules(ViewerProfileManager a_vpm)
	{
		// Keys look like "001: CT"; substring(5) drops the five-character number prefix, so "001:
		// CT" becomes "CT", and the TreeMap sorts the names so toString is stable.
		Map<String, String> rules = new TreeMap<String, String>();
		for (String key : a_vpm.getMatchingRules().stringPropertyNames())
			rules.put(key.substring(5), a_vpm.getMatchingRules().getProperty(key));
		return rules;
	}

	@Test
	public void readsBackTheRulesItWrote()
	{
		ViewerProfileManager vpm = new ViewerProfileManager("src");
		Properties rules = new Properties();
		// Keys 001 and 007 share the name CT and the value, and the assertions expect one CT rule
		// and the keys renumbered 001 and 002.
		rules.setProperty("001: CT", "CT 2x2");
		rules.setProperty("002: MR head", "MR 1x1");
		rules.setProperty("007: CT", "CT 2x2");
		assertTrue(vpm.setMatchingRules(rules));
		assertEquals("{CT=CT 2x2, MR head=MR 1x1}", rules(vpm).toString());
		Set<String> numbers = new TreeSet<String>();
		for (String key : vpm.getMatchingRules().stringPropertyNames()) numbers.add(key.substring(0, 5));
		assertEquals("[001: , 002: ]", numbers.toString());
		// Rules lines that differ from the valid "1 12 CT2 CT" in the last field, or in the first
		// field, must make getMatchingRules return null.
		vpm.getSettingsForBlock("Rules").setProperty("Rules", "1 12 CT9 too long");
		assertNull(vpm.getMatchingRules());
		vpm.getSettingsForBlock("Rules").setProperty("Rules", "x 12 CT2 CT");
		assertNull(vpm.getMatchingRules());
	}

	@Test
	public void mergesIntoExistingProfiles()
	{
		// An empty result, printed as [], is what counts as success for all three users.
		assertEquals("[]", new ViewerProfileManager("src").updateProfile(new String[] { "bob", "carol", "erin" }, false).toString());
		ViewerProfileManager bob = new ViewerProfileManager("bob"), carol = new ViewerProfileManager("carol");
		assertEquals("{CT=ct, Mine=m}", new TreeMap<Object, Object>(bob.getSettingsForBlock("SavedLayouts")).toString());
		assertEquals("{CT=CT, MY=Mine}", rules(bob).toString());
		// src's macro is appended after bob's own.
		assertEquals("OLD o|PAN p|", bob.getSettingsForBlock("General").getProperty("ActionMacros"));
		assertEquals("en", bob.getSettingsForBlock("General").getProperty("Lang"));
		// Chest is in both profiles: the merged rule keeps bob's 0 but takes src's x. src's Head
		// arrives with 0, not 1, and bob's Old is kept as it was.
		assertEquals("{CT={Chest=(L Chest 0 CT x), Old=(L Old 1 CT y)}, MR={Head=(L Head 0 MR x)}}", printLayouts(bob));

		assertEquals("{CT=CT}", rules(carol).toString());
		// Carol's own Version 2 survives the merge, unlike the template's 3.
		assertEquals("2", carol.getSettingsForBlock("Rules").getProperty("Version"));
		assertEquals("ct", carol.getSettingsForBlock("SavedLayouts").getProperty("CT"));
		assertEquals("lp1", carol.getSettingsForBlock("PrintPanelSrv").getProperty("Printer"));
		assertEquals("{CT={Chest=(L Chest 0 CT x)}, MR={Head=(L Head 0 MR x)}}", printLayouts(carol));
		// Erin's malformed rule line is replaced by the template's rule.
		assertEquals("{CT=CT}", rules(new ViewerProfileManager("erin")).toString());
	}

	@Test
	public void leavesTheTemplateAsItIsAndTakesAnEmptyRuleSet()
	{
		ViewerProfileManager src = new ViewerProfileManager("src");
		assertEquals("[]", src.updateProfile(new String[] { "dave" }, false).toString());
		assertEquals("3", src.getSettingsForBlock("Rules").getProperty("Version"));
		// Dave had no Rules block and receives only the Rules line, not Version.
		assertEquals("{Rules=1 12 CT2 CT}", new ViewerProfileManager("dave").getSettingsForBlock("Rules").toString());

		// Removing the rule only in memory makes an empty rule set, and bob then keeps his own
		// rule without gaining CT.
		src.getSettingsForBlock("Rules").remove("Rules");
		assertEquals("[]", src.updateProfile(new String[] { "bob" }, false).toString());
		assertEquals("{MY=Mine}", rules(new ViewerProfileManager("bob")).toString());
	}

	@Test
	public void cropBlocksTellsWhetherEachBlockToKeepWasThere()
	{
		assertTrue(new ViewerProfileManager("src").cropBlocks(new String[] { "General", "Rules" }));
		// Presets is not in src, so the result is false.
		assertFalse(new ViewerProfileManager("src").cropBlocks(new String[] { "General", "Presets" }));
	}

	@Test
	public void closesTheProfileFiles()
	{
		System.setProperty("DOTCOM_HOME", m_users.toString()); // no proliferate.sh: no process holds a file
		try
		{
			// Counts this process's open descriptors through the Linux /proc filesystem;
			// writeProfile must not leave more open than before.
			int open = new File("/proc/self/fd").list().length;
			assertTrue(new ViewerProfileManager("src").writeProfile("carol"));
			assertTrue(new File("/proc/self/fd").list().length <= open);
		}
		finally
		{
			// Cleared in finally so later tests never see DOTCOM_HOME.
			System.clearProperty("DOTCOM_HOME");
		}
	}

	static String printLayouts(ViewerProfileManager a_vpm)
	{
		// parsePrintLayouts gives modality to name to descriptor; each descriptor is reduced to
		// its rule string, keyed by m_name.
		Map<String, Map<String, String>> layouts = new TreeMap<String, Map<String, String>>();
		for (Map.Entry<String, Map<String, CopyUserToolbox.PrintLayoutRuleDescriptor>> modality : CopyUserToolbox.parsePrintLayouts(
			a_vpm.getSettingsForBlock("PrintPanelSrv").getProperty("PrintTemplates"), null).entrySet())
			for (CopyUserToolbox.PrintLayoutRuleDescriptor rule : modality.getValue().values())
				layouts.computeIfAbsent(modality.getKey(), k -> new TreeMap<String, String>()).put(rule.m_name, rule.getRuleString());
		return layouts.toString();
	}
}
