/*
 * Properties read from and written to whole files, with success returned as a boolean instead of
 * an exception; only a failed write is logged.
 */
package mellevex.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class IMProperties extends Properties
{
	private static final long serialVersionUID = 1L;

	/** Loads the file; a missing or unreadable file leaves the properties as they are. */
	public boolean recRead(String a_file)
	{
		try (InputStream in = new FileInputStream(a_file))
		{
			load(in);
			return true;
		}
		catch (IOException exc)
		{
			// A read failure is not logged; the caller decides, as StoreState does by turning
			// false into an IOException.
			return false;
		}
	}

	public boolean recWrite(String a_file)
	{
		try (OutputStream out = new FileOutputStream(a_file))
		{
			// With a null comment, store writes only its timestamp line before the entries.
			store(out, null);
			return true;
		}
		catch (IOException exc)
		{
			Helper.ERRORLOG("writing " + a_file + " failed: " + exc);
			return false;
		}
	}
}
