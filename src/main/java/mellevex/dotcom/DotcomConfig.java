package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;

/**
 * The devices of the installation. The setting DEVICE_&lt;name&gt; describes a device: the address
 * of its web application, then "noobjecttable" when it has no object table.
 */
public class DotcomConfig
{
	/** This device, named by the setting SELF_DEVICE. */
	public static Device selfDevice() throws IMException
	{
		return(getDevice(IMEnvBase.getEnv("SELF_DEVICE")));
	}

	public static Device getDevice(String a_name) throws IMException
	{
		String setting = IMEnvBase.getEnv("DEVICE_" + a_name);
		if (setting == null)
			throw new IMException("Unknown device " + a_name);
		String[] parts = setting.trim().split("\\s+");
		return(new Device(parts[0], parts.length > 1 && parts[1].equals("noobjecttable")));
	}

	public static class Device
	{
		private String m_address;
		private boolean m_noObjectTable;

		Device(String a_address, boolean a_noObjectTable)
		{
			m_address = a_address;
			m_noObjectTable = a_noObjectTable;
		}

		/** The address of the device's web application, ending in "/". */
		public String getAddress()
		{
			return(m_address);
		}

		public boolean isNoObjectTable()
		{
			return(m_noObjectTable);
		}
	}
}
