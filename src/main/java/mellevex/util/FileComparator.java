package mellevex.util;

import java.io.File;
import java.util.Comparator;

/** Compares files: mode 0 by name, other modes by time of last change. */
public class FileComparator implements Comparator<File>
{
	private int m_mode;

	public FileComparator(int a_mode)
	{
		m_mode = a_mode;
	}

	public int compare(File a_f1, File a_f2)
	{
		if (m_mode == 0) return a_f1.getName().compareTo(a_f2.getName());
		return Long.compare(a_f1.lastModified(), a_f2.lastModified());
	}
}
