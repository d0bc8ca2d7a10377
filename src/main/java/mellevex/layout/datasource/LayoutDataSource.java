package mellevex.layout.datasource;

import mellevex.imsession.IMSession;

/**
 * The data a layout is rendered with: the values of fields, for the macros.
 */
public interface LayoutDataSource
{
	IMSession getSession();

	/**
	 * @return the value of the field, null when there is none
	 */
	String getValue(String a_field);
}
