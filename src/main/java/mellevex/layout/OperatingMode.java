package mellevex.layout;

/**
 * A mode in which a layout is rendered. It equals itself and the part type that shows only in it
 * ("viewonly", "editonly", "printfriendly").
 */
public class OperatingMode
{
	private String m_partType;

	OperatingMode(String a_partType)
	{
		m_partType = a_partType;
	}

	public boolean equalsStrict(OperatingMode a_mode)
	{
		return this == a_mode;
	}

	public boolean equals(Object a_o)
	{
		return this == a_o || a_o instanceof String && a_o.equals(m_partType);
	}
}
