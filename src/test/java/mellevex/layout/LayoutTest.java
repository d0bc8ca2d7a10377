/*
 * Integration tests for the report layout: insertReports reads report.xml from the LAYOUTS
 * directory once, inserts two rows into REPORTS and builds a ReportDataSource for each.
 * deleteReports removes the rows again through the same pattern. Each test parses a new Layout
 * through load, so edits made in one test never reach another. The tests cover writing the XML
 * back, the HTML for each LayoutPart mode, mandatory-field checks, form edits that must leave the
 * layout unchanged when they are rejected, duplicate IDs and clones, truncated input, and
 * underlined line breaks.
 */
package mellevex.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import mellevex.TestRequest;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.layout.datasource.ReportDataSource;
import mellevex.layout.validator.Validator;

import java.io.BufferedReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Statement;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The shipped report layout, rendered for a final and a draft report. */
public class LayoutTest
{
	/**
	 * The LIKE pattern matches both inserted ids. The delete also runs before the insert, so rows
	 * left by an interrupted run are gone first.
	 */
	private static final String DELETE = "DELETE FROM REPORTS WHERE SOPIUID LIKE 'layouttest.%'";
	private static String s_xml;
	private static ReportDataSource s_final;
	private static ReportDataSource s_draft;

	@BeforeClass
	public static void insertReports() throws Exception
	{
		s_xml = new String(Files.readAllBytes(Paths.get(IMEnv.getEnv("LAYOUTS"), "report.xml")), "UTF-8");
		try (Statement st = IMEnv.getDB().createStatement())
		{
			st.executeUpdate(DELETE);
			st.executeUpdate("INSERT INTO REPORTS VALUES ('layouttest.final', 'st1', 'SR', 'FINAL', 'NORMAL', 2),"
				+ " ('layouttest.draft', 'st1', 'SR', 'DRAFT', NULL, NULL)");
		}
		// Each data source gets a session of its own.
		s_final = new ReportDataSource(new TestRequest().session(), "layouttest.final");
		s_draft = new ReportDataSource(new TestRequest().session(), "layouttest.draft");
	}

	@AfterClass
	public static void deleteReports() throws Exception
	{
		try (Statement st = IMEnv.getDB().createStatement())
		{
			st.executeUpdate(DELETE);
		}
	}

	/**
	 * Parses and then calls init; the tests use no layout until both have run.
	 */
	private static Layout load(String a_xml) throws Exception
	{
		Layout layout = new Layout();
		layout.parseXML(new BufferedReader(new StringReader(a_xml)));
		layout.init();
		return layout;
	}

	private static Element element(Layout a_layout, String a_id)
	{
		// The cast assumes the id names an Element; the second argument is passed as null.
		return (Element) a_layout.getDescendant(a_id, null);
	}

	@Test
	public void parsedCheckedAndWrittenBackUnchanged() throws Exception
	{
		Layout layout = load(s_xml);
		layout.check();
		layout.checkErrorMessages();
		// Writing out with an empty prefix must reproduce report.xml exactly.
		assertEquals(s_xml, layout.generateXML(""));
	}

	@Test
	public void rendersEachModeWithPartTypesAndHideIfEmpty() throws Exception
	{
		Layout layout = load(s_xml);
		// "k" is the key under which render state is kept, read back later through getRenderStuff.
		// Viewing a draft shows plain text with no inputs, no editing-only or print-only parts and
		// no empty keyimage part.
		String s = layout.getHtml("", LayoutPart.VIEWING, s_draft, "k");
		assertTrue(s, s.contains("Report&nbsp;layouttest.draft") && s.contains("Status:&nbsp;DRAFT"));
		assertFalse(s, s.contains("<input") || s.contains("Normal:") || s.contains("Printed") || s.contains("keyimage"));

		s = layout.getHtml("", LayoutPart.EDITING, s_draft, "k");
		assertTrue(s, s.contains("Report&nbsp;<input type=\"text\" id=\"uid\" name=\"SOPIUID\" value=\"layouttest.draft\">"));
		assertTrue(s, s.contains("Normal:&nbsp;<input") && s.contains("id=\"keyimages\""));
		assertFalse(s, s.contains("Status:") || s.contains("Printed"));
		// The uid input is the one that must receive focus.
		assertEquals("uid", layout.getRenderStuff("k").getProperty("ID2BFocused"));

		s = layout.getHtml("", LayoutPart.PRINTFRIENDLY, s_final, "k");
		assertTrue(s, s.contains("<table") && s.contains("Printed report") && !s.contains("Status:"));
		assertTrue(s, s.contains("<!--keyimage-->") && !s.contains("Normal:") && !s.contains("<input"));

		// XMLEDITING gives every top-level element a submit button named edit that carries its ID.
		s = layout.getHtml("", LayoutPart.XMLEDITING, s_draft, "k");
		for (Element e : layout.getChildren())
			assertTrue(s, s.contains("<button type=\"submit\" name=\"edit\" value=\"" + e.getID() + "\">"));
	}

	@Test
	public void finalReportRendersAsViewingWhileEditing() throws Exception
	{
		Layout layout = load(s_xml);
		// A final report in EDITING mode renders like VIEWING: no inputs, and no focus ID is set.
		String s = layout.getHtml("", LayoutPart.EDITING, s_final, "k");
		assertTrue(s, s.contains("Status:&nbsp;FINAL") && s.contains("Report&nbsp;layouttest.final"));
		assertFalse(s, s.contains("<input") || s.contains("Normal:"));
		assertNull(layout.getRenderStuff("k").getProperty("ID2BFocused"));
	}

	@Test
	public void checkMandatoryReportsEmptyMandatoryFields() throws Exception
	{
		Layout layout = load(s_xml);
		Validator validator = new Validator(s_draft);
		// Only the draft report lacks a value, so it yields exactly one error, for the normalst
		// element.
		layout.checkMandatory(validator);
		assertEquals(List.of("normalst: INORMALST is mandatory!"), validator.getErrors());
		validator = new Validator(s_final);
		layout.checkMandatory(validator);
		assertTrue(validator.getErrors().isEmpty());
	}

	@Test
	public void contentAndPropertiesFormsKeepTheOldOnErrors() throws Exception
	{
		Layout layout = load(s_xml);
		Element study = element(layout, "study");
		String s = study.getContentFormPart("");
		s = s.substring(s.indexOf('>') + 1, s.indexOf("</textarea>"));
		// Undoes the textarea escaping, with &amp; last so that an escaped "&lt;" is not decoded
		// twice, and resubmits the content; the layout must not change.
		study.processContentFormPart(s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&"));
		assertEquals(s_xml, layout.generateXML(""));

		// Each of these contents must throw IMException and leave the generated XML identical.
		for (String bad : new String[] { "a<macro type=\"nosuch\"/>b", "a<macro type=\"input\" field=\"ITYPE\">b",
			"<macro type=\"input\" size=\"3\"/>" })
		{
			try
			{
				study.processContentFormPart(bad);
				fail(bad);
			}
			catch (IMException e)
			{
				assertEquals(s_xml, layout.generateXML(""));
			}
		}
		// Accepted here even though it names no field; the missing field shows up only in
		// checkErrorMessages.
		study.processContentFormPart("a<macro type=\"input\" id=\"f\"/>");
		try
		{
			layout.checkErrorMessages();
			fail();
		}
		catch (IMException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("The input macro f has no field!"));
		}

		Element title = element(layout, "title");
		String sBefore = title.generateXML("");
		try
		{
			title.processPropertiesForm("p_", new TestRequest().set("p_parttype", "sometimes").set("p_bold", "").session());
			fail();
		}
		catch (IMException e)
		{
			assertEquals("Invalid value of parttype: \"sometimes\"!", e.getMessage());
			assertEquals(sBefore, title.generateXML(""));
		}
		// With a valid parttype and an empty p_bold, the tag starts with fontsize, id and parttype
		// in that order, and carries no bold attribute.
		title.processPropertiesForm("p_", new TestRequest().set("p_parttype", "editonly").set("p_bold", "").session());
		assertTrue(title.generateXML(""), title.generateXML("").startsWith("<element fontsize=\"4\" id=\"title\" parttype=\"editonly\">"));
	}

	@Test
	public void duplicateIdsAndClones() throws Exception
	{
		Layout layout = load("<layout>\n<element id=\"a\">\nx\n</element>\n<element id=\"a\"/>\n</layout>\n");
		try
		{
			// The first check reports the duplicate and renames the first "a" to "a (0)", so the
			// second check passes.
			layout.check();
			fail();
		}
		catch (IMException e)
		{
			assertEquals("Duplicate ID: \"a\"!<br>", e.getMessage());
		}
		assertEquals("a (0)", layout.getChildren().get(0).getID());
		layout.check();

		layout = load(s_xml);
		Element study = element(layout, "study");
		for (int i = 0; i < 2; i++)
			layout.getChildren().add(2, (Element) study.clone(layout));
		String s = layout.generateXML("");
		assertTrue(s, s.contains("<element id=\"study (1)\"><!--study (1)-->\n\t\tStudy:&nbsp;<macro type=\"input\" field=\"SRCSTUDY\" id=\"srcstudy (1)\"/>"));
		assertTrue(s, s.contains("id=\"study (0)\"") && s.contains("id=\"type (0)\""));
		layout.check();
	}

	@Test
	public void elementCutOffBeforeItsClosingTag() throws Exception
	{
		// Input cut off before the closing tag gives the same message with or without text after
		// the opening tag.
		for (String xml : new String[] { "<layout>\n<element id=\"x\">\n", "<layout>\n<element id=\"x\">\ntext\n" })
		{
			try
			{
				load(xml);
				fail(xml);
			}
			catch (IMException e)
			{
				assertEquals("Closing tag of element could not be identified!", e.getMessage());
			}
		}
	}

	@Test
	public void unUnderlineBRs()
	{
		// Tags are matched in any case and written in lower case. A break inside an underline
		// closes it before and reopens it after, so "<U>b<BR/>c</u>" becomes
		// "<u>b</u><br><u>c</u>", while a break outside one only becomes "<br>".
		assertEquals("a<u>b</u><br><u>c</u>d<br>e", Element.unUnderlineBRs("a<U>b<BR/>c</u>d<Br>e"));
	}
}
