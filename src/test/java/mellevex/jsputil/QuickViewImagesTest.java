/*
 * Tests QuickViewImages collecting a study's series, documents, attachments, links and reports,
 * both locally and by forwarding to the study's owner device. setUp inserts rows for study "qv"
 * and starts a second JVM that runs main, an embedded Jetty server with the RMISubstitute servlet,
 * and reads its port from its first output line. Tests that act as a device without object table
 * point system-property settings at that JVM and write the study's state file; clearSettings
 * removes them after each test. list and objects flatten results into strings for comparing.
 */
package mellevex.jsputil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import mellevex.TestRequest;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.QuickViewImages.QuickViewImageObject;
import mellevex.jsputil.QuickViewImages.QuickViewObject;
import mellevex.jsputil.QuickViewImages.QuickViewReport;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.TreeMap;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QuickViewImagesTest
{
	/**
	 * S is both the study UID and the prefix insert puts on UIDs: the value "1" is stored as
	 * "qv.1".
	 */
	private static final String S = "qv";
	/**
	 * actAsDeviceWithoutObjectTable sets the first four and forwardsToOwnerDevice sets OBJECTTBL;
	 * all five are cleared after each test.
	 */
	private static final String[] SETTINGS = { "SELF_DEVICE", "DEVICE_front", "DEVICE_archive", "STORESTATE_DATA", "OBJECTTBL" };
	private static Process s_archive;
	private static int s_port;

	@Rule
	public TemporaryFolder m_states = new TemporaryFolder();

	/** The device that holds the objects, in a JVM of its own with its own settings: prints its port, ends with its input. */
	public static void main(String[] a_args) throws Exception
	{
		// Port 0 lets the system pick a free port, which is printed so the parent can connect.
		Server server = new Server(0);
		new ServletContextHandler(server, "/").addServlet(RMISubstitute.class, "/RMISubstitute");
		server.start();
		System.out.println(((ServerConnector) server.getConnectors()[0]).getLocalPort());
		// Keeps the server running until input arrives; tearDown destroys the process.
		System.in.read();
		System.exit(0);
	}

	@BeforeClass
	public static void setUp() throws Exception
	{
		// Removes rows a failed earlier run may have left; s_archive is still null here, so no
		// process is touched.
		tearDown();
		// SERIUID, SOPIUID, SOPCLUID, FNAME, IMNUMBER, SERNUMBER, SERDATE, SERTIME, SERDESCR, OMODALITY, NOOFFRAMES, IROWS, ICOLUMNS, DOCTYPE, ATNM
		insert("OBJECTTBL", "STYIUID, SERIUID, SOPIUID, SOPCLUID, FNAME, IMNUMBER, SERNUMBER, SERDATE, SERTIME, SERDESCR, OMODALITY, NOOFFRAMES, IROWS, ICOLUMNS, DOCTYPE, ATNM", 2,
			"A,1,CT,a1.dcm,1,2,20240101,080000,Head,CT,1,512,512,,", "A,2,CT,a2.dcm,2,2,20240101,080000,Head,CT,30,128,256,,",
			"A,3,SR,a3.sr,3,2,20240101,080000,Head,CT,0,0,0,,", "B,4,MR,b1.dcm,1,1,20240102,101010,Knee,MR,1,100,100,,",
			"C,5,PDF,c1.pdf,1,3,20240103,090000,Letter,DOC,0,0,0,,", "D,6,PDF,d1.pdf,1,0,20240104,090000,Attached,OT,0,0,0,REFERRAL,1",
			"D,7,SC,d2.jpg,2,0,20240104,090000,Attached,OT,1,64,64,,2");
		// With a_uids 1 only SOPIUID is prefixed (r1 becomes qv.r1), and empty strings make r2's
		// normal status and key images NULL.
		insert("REPORTTBL", "SRCSTUDY, SOPIUID, ITYPE, ISTATUS, INORMALST, IKEYIMAGE", 1, "r1,CT,FINAL,NORMAL,2", "r2,CT,DRAFT,,");
		// The child JVM gets the same class path and DB_URL, so it answers from the same database
		// rows.
		s_archive = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
			"-DDB_URL=" + IMEnvBase.getEnv("DB_URL"), QuickViewImagesTest.class.getName()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// The first line the child prints must be its port, or parseInt fails.
		s_port = Integer.parseInt(new BufferedReader(new InputStreamReader(s_archive.getInputStream())).readLine());
	}

	/** Rows of the study S: the first column S, each other value a_row's, the first a_uids prefixed by "qv.", "" as NULL. */
	private static void insert(String a_table, String a_columns, int a_uids, String... a_rows) throws Exception
	{
		// One placeholder per column; S fills the first, so each row supplies one value fewer than
		// there are columns.
		int n = a_columns.split(",").length;
		PreparedStatement pstmt = IMEnv.getDB().prepareStatement("insert into " + IMEnvBase.getEnv(a_table) + " (" + a_columns + ") values (?" + ",?".repeat(n - 1) + ")");
		for (String row : a_rows)
		{
			// The limit -1 keeps trailing empty values, so "...,," still fills DOCTYPE and ATNM,
			// with NULL.
			String[] values = row.split(",", -1);
			pstmt.setString(1, S);
			for (int i = 0; i < values.length; i++)
				pstmt.setString(i + 2, values[i].isEmpty() ? null : i < a_uids ? S + "." + values[i] : values[i]);
			pstmt.executeUpdate();
		}
	}

	@AfterClass
	public static void tearDown() throws Exception
	{
		// Also removes the ORDERS row that needsOwnerDeviceUnlessOrder inserts.
		update("delete from OBJECTS where STYIUID=?");
		update("delete from REPORTS where SRCSTUDY=?");
		update("delete from ORDERS where STYIUID=?");
		if (s_archive != null) s_archive.destroy();
	}

	private static void update(String a_sql) throws Exception
	{
		PreparedStatement pstmt = IMEnv.getDB().prepareStatement(a_sql);
		pstmt.setString(1, S);
		pstmt.executeUpdate();
	}

	@After
	public void clearSettings()
	{
		for (String name : SETTINGS)
			System.clearProperty(name);
	}

	private static RMISubstitute.RMIContext ctx()
	{
		// Each call gets a context whose session comes from a request by "admin".
		return new RMISubstitute.RMIContext(new TestRequest().session());
	}

	/** Makes this a device without object table, with the stored state a_state for S; archive is the device in the other JVM. */
	private void actAsDeviceWithoutObjectTable(String a_state) throws Exception
	{
		// SELF_DEVICE makes this device "front", whose own entry carries the word noobjecttable
		// after its address; "archive" points at the child JVM's port, and stored states go to the
		// temporary folder.
		String[] values = { "front", "http://localhost:1/ noobjecttable", "http://localhost:" + s_port + "/", m_states.getRoot().getPath() };
		for (int i = 0; i < values.length; i++)
			System.setProperty(SETTINGS[i], values[i]);
		// Writes qv.properties, the file StoreState reads, with the given state such as
		// "OwnerDevice=archive".
		Files.writeString(Path.of(values[3], S + ".properties"), a_state);
	}

	private static String list(QuickViewImages a_qv)
	{
		StringBuilder s = new StringBuilder();
		for (QuickViewSeries series : a_qv.getSeries())
			s.append(series.getNumber() + " " + series.getModality() + " " + series.getDateTime() + " " + series.getDescription() + " " + series.getCount() + "/" + series.getFrames() + objects(series.getObjects()) + "\n");
		// "links null" tells a missing link list apart from an empty one.
		s.append("documents" + objects(a_qv.getDocuments()) + "\nattachments" + objects(a_qv.getAttachments()) + "\nlinks" + (a_qv.getLinkObjects() == null ? " null" : objects(a_qv.getLinkObjects())));
		if (a_qv.getReports() != null)
			for (QuickViewReport r : new TreeMap<String, QuickViewReport>(a_qv.getReports()).values())
				s.append("\n" + r.getSopInstanceUID() + " " + r.getType() + " " + r.getStatus() + " " + r.getNormalStatus() + " " + r.getKeyImages());
		return s.toString();
	}

	/** Each object as file/number/SOP class/SOP instance[/frames x columns x rows]/document type. */
	private static String objects(List<? extends QuickViewObject> a_objs)
	{
		String s = "";
		for (QuickViewObject obj : a_objs)
		{
			s += " " + obj.getFileName() + "/" + obj.getInstanceNumber() + "/" + obj.getSOPClassUID() + "/" + obj.getSOPInstanceUID();
			if (obj instanceof QuickViewImageObject)
				s += "/" + ((QuickViewImageObject) obj).getFrameCount() + "x" + ((QuickViewImageObject) obj).getCols() + "x" + ((QuickViewImageObject) obj).getRows();
			s += "/" + obj.getDocumentType();
		}
		return s;
	}

	/**
	 * Series line: number, modality, date_time, description, object count/frame count, then its
	 * objects.
	 */
	private static final String SERIES_B = "1 MR 20240102_101010 Knee 1/1 b1.dcm/1/MR/qv.4/1x100x100/null\n";
	/**
	 * Objects print frames x columns x rows: a2.dcm has IROWS 128 and ICOLUMNS 256, so it shows
	 * 30x256x128, and series A's 1+30 frames give "2/31".
	 */
	private static final String IMAGES_A = " a1.dcm/1/CT/qv.1/1x512x512/null a2.dcm/2/CT/qv.2/30x256x128/null";

	@Test
	public void collectsSeriesDocumentsAttachmentsAndLinks() throws Exception
	{
		String qv = SERIES_B + "2 CT 20240101_080000 Head 2/31" + IMAGES_A + " a3.sr/3/SR/qv.3/null\n"
			+ "documents c1.pdf/1/PDF/qv.5/null\nattachments d2.jpg/2/SC/qv.7/1x64x64/null d1.pdf/1/PDF/qv.6/REFERRAL\nlinks";
		// With true the link list holds the documents and the SR object; in it d1.pdf has no
		// document type, while as an attachment it keeps REFERRAL.
		assertEquals(qv + " c1.pdf/1/PDF/qv.5/null d1.pdf/1/PDF/qv.6/null a3.sr/3/SR/qv.3/null", list(QuickViewImages.rmiCollectQuickViewImages(ctx(), S, S, true)));
		// With false the links are null and everything else is the same.
		assertEquals(qv + " null", list(QuickViewImages.rmiCollectQuickViewImages(ctx(), S, S, false)));
	}

	@Test
	public void collectsForAPI() throws Exception
	{
		// For the API the SR object sits in its series (3 objects), attachments form series 0 and
		// documents series 3, the three lists stay empty and the links null, and both reports are
		// listed.
		assertEquals(SERIES_B + "2 CT 20240101_080000 Head 3/31 a3.sr/3/SR/qv.3/null" + IMAGES_A + "\n"
			+ "0 OT 20240104_090000 Attached 2/1 d2.jpg/2/SC/qv.7/1x64x64/ d1.pdf/1/PDF/qv.6/REFERRAL\n"
			+ "3 DOC 20240103_090000 Letter 1/0 c1.pdf/1/PDF/qv.5/null\ndocuments\nattachments\nlinks null\n"
			+ "qv.r1 CT FINAL NORMAL 2\nqv.r2 CT DRAFT null 0", list(QuickViewImages.rmiCollectForAPI(ctx(), S, S)));
	}

	@Test
	public void forwardsToOwnerDevice() throws Exception
	{
		// Results are computed locally before this device loses its object table, so the forwarded
		// results must equal them.
		String qv = list(QuickViewImages.collect(S, S, true)), api = list(QuickViewImages.collectForAPI(S, S));
		actAsDeviceWithoutObjectTable("OwnerDevice=archive");
		System.setProperty("OBJECTTBL", "NOOBJECTS"); // only the archive can answer
		assertEquals(qv, list(QuickViewImages.rmiCollectQuickViewImages(ctx(), S, S, true)));
		assertEquals(api, list(QuickViewImages.rmiCollectForAPI(ctx(), S, S)));
		try
		{
			// invokeThere only finds methods whose first parameter is an RMIContext, and collect
			// has none, so the call fails with that message.
			RMISubstitute.invokeThere(ctx(), "archive", QuickViewImages.class, "collect", new Object[] { S, S, true });
			fail();
		}
		catch (IMException exc)
		{
			assertEquals("No method collect(RMIContext, ...) in mellevex.jsputil.QuickViewImages", exc.getMessage());
		}
	}

	@Test
	public void needsOwnerDeviceUnlessOrder() throws Exception
	{
		// The stored state has no OwnerDevice, so both kinds of collection fail the same way.
		actAsDeviceWithoutObjectTable("Owner=none");
		for (boolean api : new boolean[] { false, true })
		{
			try
			{
				if (api) QuickViewImages.rmiCollectForAPI(ctx(), S, S);
				else QuickViewImages.rmiCollectQuickViewImages(ctx(), S, S, false);
				fail();
			}
			catch (IMException exc)
			{
				assertEquals("No OwnerDevice is set for study", exc.getMessage());
			}
		}
		// With an ORDERS row for S, the API collection succeeds without an owner device and
		// matches the local result.
		update("insert into ORDERS (STYIUID) values (?)");
		assertEquals(list(QuickViewImages.collectForAPI(S, S)), list(QuickViewImages.rmiCollectForAPI(ctx(), S, S)));
	}
}
