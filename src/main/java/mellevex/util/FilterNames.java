package mellevex.util;

import java.io.File;
import java.io.FilenameFilter;

/** Filters file names: mode 2 keeps the names that end in the pattern, other modes those that start with it. */
public class FilterNames implements FilenameFilter
{
	private String m_pattern;
	private int m_mode;

	public FilterNames(String a_pattern, int a_mode)
	{
		m_pattern = a_pattern;
		m_mode = a_mode;
	}

	public boolean accept(File a_dir, String a_name)
	{
		return m_mode == 2 ? a_name.endsWith(m_pattern) : a_name.startsWith(m_pattern);
	}
}
