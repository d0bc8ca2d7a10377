package mellevex.imsession;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The settings of the installation: a Java system property, else an environment variable,
 * else the entry of mellevex.properties.
 */
public class IMEnvBase
{
	private static Properties m_settings;

	public static String getEnv(String a_name)
	{
		String value = System.getProperty(a_name);
		if (value == null) value = System.getenv(a_name);
		if (value == null) value = getSettings().getProperty(a_name);
		return value;
	}

	private static synchronized Properties getSettings()
	{
		if (m_settings == null)
		{
			m_settings = new Properties();
			try (InputStream in = IMEnvBase.class.getResourceAsStream("/mellevex.properties"))
			{
				if (in != null) m_settings.load(in);
			}
			catch (IOException exc)
			{
			}
		}
		return m_settings;
	}
}
