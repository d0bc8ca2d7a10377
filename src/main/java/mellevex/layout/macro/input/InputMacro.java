/*
 * Renders one data-source field, named by the "field" property, as an HTML text input while
 * editing and as encoded text otherwise. Visibility, focus and the mandatory check all read the
 * field through getValue, so a missing value and an empty one behave the same.
 */
package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.macro.Macro;
import mellevex.layout.validator.Validator;
import mellevex.util.Helper;

import java.util.HashMap;
import java.util.Map;

/**
 * The macro of type "input": one field of the data source, an input while editing and its value
 * as text otherwise.
 */
public class InputMacro extends Macro
{
	/**
	 * The attributes getMacro accepts for this type after "type" itself; "field" is the one check
	 * requires.
	 */
	private static final Map<String,Object> VALIDPROPS = new HashMap<String,Object>();
	static
	{
		VALIDPROPS.put("field", "");
		VALIDPROPS.put("id", "");
		VALIDPROPS.put("mandatory", Boolean.TRUE);
	}

	public InputMacro(LayoutPart a_parent) {
		super(a_parent, VALIDPROPS);
	}

	public String getType() {
		return "input";
	}

	public void check() throws IMException {
		if (getProperty("field")==null)
			throw new IMException("The input macro "+getID()+" has no field!");
	}

	/**
	 * A null from the data source becomes "", so callers only test the length: a field with no
	 * value is hidden outside editing and fails the mandatory check.
	 */
	private String getValue(LayoutDataSource a_dataSource) {
		String s = a_dataSource.getValue(getProperty("field"));
		return s==null ? "" : s;
	}

	public boolean isVisible(OperatingMode a_mode, LayoutDataSource a_dataSource) {
		// While editing the macro always shows, so an empty field still gets an input to fill.
		return a_mode.equals(EDITING) || getValue(a_dataSource).length()>0;
	}

	/**
	 * The first input macro takes the focus.
	 */
	public String getFocusID(DBLayoutDataSource a_dataSource, String a_oldID) {
		// A null a_oldID means no earlier macro took the focus, so the first input macro asked
		// wins and later ones pass its ID on unchanged.
		return a_oldID==null ? getID() : a_oldID;
	}

	public String getMacroHtml(String a_sIndent, OperatingMode a_renderingMode, LayoutDataSource a_dataSource,
		String a_renderingKey)
	{
		if (a_renderingMode.equals(EDITING))
			return "<input type=\"text\" id=\""+Helper.htmlEncode(getID())+"\" name=\""+getProperty("field")
				+"\" value=\""+Helper.htmlEncode(getValue(a_dataSource))+"\">";
		// Outside editing the value is shown as text, its line breaks turned into <br> and its
		// blanks kept as they are.
		return Helper.htmlEncode(getValue(a_dataSource), true, false);
	}

	public void checkMandatory(Validator a_errors) {
		// Only the exact property value "true" makes the field mandatory; an empty value then adds
		// "<id>: <field> is mandatory!".
		if ("true".equals(getProperty("mandatory")) && getValue(a_errors.getDataSource()).length()==0)
			a_errors.add(getID()+": "+getProperty("field")+" is mandatory!");
	}
}
