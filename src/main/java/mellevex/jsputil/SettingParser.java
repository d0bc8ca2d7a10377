package mellevex.jsputil;

import java.io.IOException;

/**
 * Reads the Rules text of a viewer profile as ViewerProfileManager.setMatchingRules writes it:
 * per rule three items (index, profile, name), each "<length> <text>".
 */
public class SettingParser
{
	private ViewerProfileManager m_profile;
	private String m_text;
	private int m_pos;
	// items of the current rule read so far
	private int m_item;

	public SettingParser(ViewerProfileManager a_profile, String a_text)
	{
		m_profile = a_profile;
		m_text = a_text;
	}

	/** Whether a rule follows; at its start passes over its index item. */
	public boolean hasNext() throws IOException
	{
		if (m_item == 0)
		{
			if (m_pos >= m_text.length()) return false;
			if (next() == null) throw new IOException("malformed Rules in the profile of " + m_profile.m_user);
		}
		return true;
	}

	/** The next item, null when the text is malformed. */
	public String next()
	{
		int blank = m_text.indexOf(' ', m_pos);
		int length;
		try
		{
			length = Integer.parseInt(m_text.substring(m_pos, blank < 0 ? m_pos : blank));
		}
		catch (NumberFormatException exc)
		{
			return null;
		}
		if (length < 0 || blank + 1 + length > m_text.length()) return null;
		m_pos = blank + 1 + length;
		m_item = (m_item + 1) % 3;
		return m_text.substring(blank + 1, m_pos);
	}
}
