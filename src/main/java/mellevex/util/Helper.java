package mellevex.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Helper
{
	/** Replaces every occurrence of a_from in a_s by a_to. */
	public static String replace(String a_s, String a_from, String a_to)
	{
		return a_s.replace(a_from, a_to);
	}

	public static void DEBUG(String a_where, String a_msg)
	{
		Logger.getLogger(a_where).fine(a_msg);
	}

	public static void ERRORLOG(String a_msg)
	{
		Logger.getLogger("mellevex").severe(a_msg);
	}

	public static String htmlEncode(String a_s)
	{
		return htmlEncode(a_s, false, false);
	}

	/**
	 * Encodes the HTML special characters; line breaks become &lt;br&gt; and blanks &amp;nbsp;
	 * only when asked for, else they stay as they are.
	 */
	public static String htmlEncode(String a_s, boolean a_breaks, boolean a_blanks)
	{
		if (a_s == null) return "";
		StringBuilder sRet = new StringBuilder(a_s.length() + 16);
		for (char ch : a_s.toCharArray())
		{
			switch (ch)
			{
				case '&': sRet.append("&amp;"); break;
				case '<': sRet.append("&lt;"); break;
				case '>': sRet.append("&gt;"); break;
				case '"': sRet.append("&quot;"); break;
				case '\'': sRet.append("&#39;"); break;
				case '\n': sRet.append(a_breaks ? "<br>\n" : "\n"); break;
				case ' ': sRet.append(a_blanks ? "&nbsp;" : " "); break;
				default: sRet.append(ch);
			}
		}
		return sRet.toString();
	}

	public static String toString(Throwable a_t)
	{
		return throwable2String(a_t);
	}

	/** The throwable with its stack trace. */
	public static String throwable2String(Throwable a_t)
	{
		StringWriter sw = new StringWriter();
		a_t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * Runs the command in the given environment ("NAME=value" entries, null keeps this one's),
	 * waits for it and returns what it wrote to stderr, "" when nothing.
	 */
	public static String runCommand(String[] a_cmd, String[] a_env)
	{
		try
		{
			ProcessBuilder pb = new ProcessBuilder(a_cmd).redirectOutput(ProcessBuilder.Redirect.DISCARD);
			if (a_env != null)
			{
				pb.environment().clear();
				for (String entry : a_env)
				{
					int index = entry.indexOf('=');
					pb.environment().put(entry.substring(0, index), entry.substring(index + 1));
				}
			}
			Process p = pb.start();
			String err;
			try (InputStream in = p.getErrorStream())
			{
				err = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			p.waitFor();
			return err;
		}
		catch (IOException | InterruptedException exc)
		{
			Logger.getLogger("mellevex").log(Level.WARNING, "runCommand", exc);
			return exc.toString();
		}
	}

	public static String runCommand(String[] a_cmd)
	{
		return runCommand(a_cmd, null);
	}

	/** The stored form of a password: its SHA-256 digest in hex. */
	public static String encodePwd(String a_pwd) throws NoSuchAlgorithmException
	{
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(a_pwd.getBytes(StandardCharsets.UTF_8));
		StringBuilder sRet = new StringBuilder(64);
		for (byte b : digest) sRet.append(String.format("%02x", b));
		return sRet.toString();
	}
}
