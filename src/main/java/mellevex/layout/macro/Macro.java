package mellevex.layout.macro;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.macro.input.InputMacro;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A macro of an element, &lt;macro type="..." .../&gt;: a part rendered from the data source.
 * Its type is its first attribute.
 */
public abstract class Macro extends LayoutPart
{
	private static final Map<String,Object> TYPEPROP = Map.of("type", "");

	protected Macro(LayoutPart a_parent, Map<String,Object> a_validProps) {
		super(a_parent, a_validProps);
	}

	/**
	 * Parses the macro at the start of a_s and adds it to a_macros.
	 * @return the rest of a_s
	 * @exception IMException on an unknown type, a bad attribute or no "/&gt;"
	 */
	public static String getMacro(String a_s, List a_macros, LayoutPart a_parent) throws IMException {
		String s = a_s.stripLeading();
		int iEnd = s.indexOf("/>");
		if (!s.startsWith("<macro") || iEnd<0)
			throw new IMException("Not a macro <macro type=\"...\" .../>: \""+a_s+"\"");
		Properties type = new Properties();
		String sAttribs = parseAttribute(s.substring(6, iEnd).trim(), type, TYPEPROP);
		Macro m;
		if ("input".equals(type.getProperty("type")))
			m = new InputMacro(a_parent);
		else
			throw new IMException("Unknown macro type \""+type.getProperty("type")+"\"!");
		while (sAttribs.length()>0)
			sAttribs = parseAttribute(sAttribs, m.m_properties, m.m_validProps);
		a_macros.add(m);
		return s.substring(iEnd+2);
	}

	public String generateXML(String a_sIndent) {
		return a_sIndent+"<macro type=\""+getType()+"\""+props2attribs(m_properties)+"/>";
	}

	public List getChildren() {
		return Collections.EMPTY_LIST;
	}

	/**
	 * @return the macro's own style class; macros have none here
	 */
	public String getStyleClass(OperatingMode a_mode) {
		return null;
	}

	/**
	 * @return whether the macro shows its element also outside the element's mode
	 */
	public boolean dontHideMe() {
		return false;
	}

	/**
	 * @return whether the macro, alone in its element, wants no padding
	 */
	public boolean isTight() {
		return false;
	}

	/**
	 * @return whether the macro never shows anything
	 */
	public boolean isInvisible() {
		return false;
	}

	/**
	 * @return whether the macro shows something in that mode for that data
	 */
	public abstract boolean isVisible(OperatingMode a_mode, LayoutDataSource a_dataSource);

	/**
	 * @return the ID of the input to focus: a_oldID, or this macro's when it takes the focus
	 */
	public abstract String getFocusID(DBLayoutDataSource a_dataSource, String a_oldID);

	public abstract String getMacroHtml(String a_sIndent, OperatingMode a_renderingMode,
		LayoutDataSource a_dataSource, String a_renderingKey);
}
