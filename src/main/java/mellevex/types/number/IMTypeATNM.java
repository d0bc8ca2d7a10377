package mellevex.types.number;

/** The attachment number of an object, column ATNM of OBJECTTBL: set for attachments only. */
public class IMTypeATNM
{
	/** SQL condition, true for attachment rows and false (not NULL) for all others. */
	public static String isAttachmentClause()
	{
		return("(ATNM IS NOT NULL)");
	}
}
