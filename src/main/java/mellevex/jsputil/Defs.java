package mellevex.jsputil;

/** Colours of the administration pages. */
public class Defs
{
	/** background of the tables where data is edited */
	public static final String colPatEditData = "#F0F0E0";
}
