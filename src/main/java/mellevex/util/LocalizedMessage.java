package mellevex.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class LocalizedMessage
{
	/** The text of the key in the messages bundle, the key itself when it has none. */
	public static String getSimpleMessage(String a_key)
	{
		try
		{
			return ResourceBundle.getBundle("messages").getString(a_key);
		}
		catch (MissingResourceException exc)
		{
			return a_key;
		}
	}
}
