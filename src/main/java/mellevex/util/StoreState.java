package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.IOException;

/** The stored state of a study: the file <study>.properties in the folder of the setting STORESTATE_DATA. */
public class StoreState
{
	private String m_file;
	private IMProperties m_state = new IMProperties();

	public StoreState(String a_study)
	{
		m_file = IMEnvBase.getEnv("STORESTATE_DATA") + File.separator + a_study + ".properties";
	}

	public void load() throws IOException
	{
		if (!m_state.recRead(m_file))
			throw new IOException("The state of the study can't be read: " + m_file);
	}

	public String getAttribute(String a_name)
	{
		return(m_state.getProperty(a_name));
	}
}
