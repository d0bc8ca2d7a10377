package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.validator.Validator;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * A part of a layout: the layout itself, its elements or their macros. Its properties are the
 * attributes of its tag; validProps maps each allowed property to its kind: a Set of the allowed
 * values, a Long, a Boolean or a free String.
 */
public abstract class LayoutPart
{
	public static final OperatingMode VIEWING = new OperatingMode("viewonly");
	public static final OperatingMode EDITING = new OperatingMode("editonly");
	public static final OperatingMode PRINTFRIENDLY = new OperatingMode("printfriendly");
	public static final OperatingMode XMLEDITING = new OperatingMode(null);

	protected Properties m_properties = new Properties();
	protected Map<String,Object> m_validProps;
	/** the error of the last check, null when none */
	public String m_serror;
	private LayoutPart m_parent;
	/** kept at the root only */
	private Map<String,Properties> m_renderStuff = new HashMap<String,Properties>();

	public LayoutPart(LayoutPart a_parent, Map<String,Object> a_validProps) {
		m_parent = a_parent;
		m_validProps = a_validProps;
	}

	public abstract String getType();

	public abstract List getChildren();

	public abstract String generateXML(String a_sIndent);

	public abstract void check() throws IMException;

	public abstract void checkMandatory(Validator a_errors);

	public void init() throws IMException {
	}

	public String getProperty(String a_name) {
		return m_properties.getProperty(a_name);
	}

	public String getProperty(String a_name, String a_default) {
		return m_properties.getProperty(a_name, a_default);
	}

	public String getID() {
		return getProperty("id");
	}

	/**
	 * @exception IMException when another part of the layout has that ID
	 */
	public void setID(String a_id) throws IMException {
		if (isIDinUse(a_id, true))
			throw new IMException("The ID \""+a_id+"\" is in use!");
		m_properties.setProperty("id", a_id);
	}

	public LayoutPart getParent() {
		return m_parent;
	}

	public void setParent(LayoutPart a_parent) {
		m_parent = a_parent;
	}

	public LayoutPart getRoot() {
		return m_parent==null ? this : m_parent.getRoot();
	}

	/**
	 * @return the part below this one that has the ID a_id and is not a_except, or null
	 */
	public LayoutPart getDescendant(String a_id, LayoutPart a_except) {
		if (a_id==null) return null;
		for (Object o : getChildren()) {
			LayoutPart p = (LayoutPart)o;
			if (p!=a_except && a_id.equals(p.getID())) return p;
			p = p.getDescendant(a_id, a_except);
			if (p!=null) return p;
		}
		return null;
	}

	/**
	 * @return whether another part below this one, or with a_wholeLayout anywhere in the layout,
	 * has the ID a_id
	 */
	public boolean isIDinUse(String a_id, boolean a_wholeLayout) {
		return (a_wholeLayout ? getRoot() : this).getDescendant(a_id, this)!=null;
	}

	/**
	 * @return whether this part or one above it has the type a_type
	 */
	public boolean isInType(String a_type) {
		return a_type.equals(getType()) || m_parent!=null && m_parent.isInType(a_type);
	}

	/**
	 * @return the style class inherited from the parent, null at the root
	 */
	public String getStyleClass(OperatingMode a_mode) {
		return m_parent==null ? null : m_parent.getStyleClass(a_mode);
	}

	/**
	 * The layout stacks its parts one below the other, in no table.
	 */
	public boolean isTablelessMode(OperatingMode a_mode, LayoutDataSource a_dataSource) {
		return true;
	}

	/**
	 * @return what the parts store while rendering under that key, kept at the root
	 */
	public Properties getRenderStuff(String a_renderingKey) {
		return getRoot().m_renderStuff.computeIfAbsent(a_renderingKey, k -> new Properties());
	}

	public String getErrorPart() {
		if (m_serror==null || m_serror.length()==0) return "";
		return "<font color=\"red\">"+Helper.htmlEncode(m_serror)+"</font>";
	}

	/**
	 * @return this part in the XML editor: its ID as a button that submits the editor's form with
	 * edit set to it, its errors and its XML
	 */
	public String getEditorPart(String a_sIndent, IMSession a_session, String a_renderingKey) {
		String sID = Helper.htmlEncode(getID());
		return a_sIndent+"<button type=\"submit\" name=\"edit\" value=\""+sID+"\">"+sID+"</button>"+getErrorPart()+"\n"
			+a_sIndent+"<pre>"+Helper.htmlEncode(generateXML(""))+"</pre>\n";
	}

	/**
	 * @return a copy of this part under a_newParent, with the first ID of the form "<id> (i)"
	 * that is not in use
	 */
	public LayoutPart clone(LayoutPart a_newParent)
		throws IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException
	{
		LayoutPart p = (LayoutPart)getClass().getDeclaredConstructors()[0].newInstance(a_newParent);
		p.m_properties.putAll(m_properties);
		if (getID()!=null) {
			int i;
			for (i=0; isIDinUse(getID()+" ("+i+")", true); i++);
			p.m_properties.setProperty("id", getID()+" ("+i+")");
		}
		return p;
	}

	/**
	 * @exception IMException when a property is not allowed or its value not of its kind
	 */
	public void checkProperties() throws IMException {
		for (String sName : m_properties.stringPropertyNames()) {
			Object kind = m_validProps.get(sName);
			String s = m_properties.getProperty(sName);
			if (kind==null)
				throw new IMException("Unknown property \""+sName+"\"!");
			if (kind instanceof Set && !((Set)kind).contains(s)
					|| kind instanceof Long && !s.matches("-?[0-9]+")
					|| kind instanceof Boolean && !s.equals("true") && !s.equals("false"))
				throw new IMException("Invalid value of "+sName+": \""+s+"\"!");
		}
	}

	/**
	 * @param a_values the values shown, null for this part's own
	 * @return a field named a_prefix+name for each property in a_order: a choice for a Set or a
	 * Boolean, where the empty choice unsets it, else a text input
	 */
	public String getPropertiesForm(String a_prefix, IMSession a_session, Map<String,Object> a_validProps,
		List<String> a_order, Properties a_values)
	{
		Properties values = a_values==null ? m_properties : a_values;
		StringBuffer sRet = new StringBuffer();
		for (String sName : a_order) {
			Object kind = a_validProps.get(sName);
			String s = values.getProperty(sName, "");
			sRet.append(sName+": ");
			if (kind instanceof Set || kind instanceof Boolean) {
				List<String> l = new ArrayList<String>(kind instanceof Set ? (Set<String>)kind : List.of("true", "false"));
				Collections.sort(l);
				l.add(0, "");
				sRet.append("<select name=\""+a_prefix+sName+"\">");
				for (String sValue : l)
					sRet.append("<option"+(sValue.equals(s) ? " selected" : "")+">"+sValue+"</option>");
				sRet.append("</select><br>\n");
			}
			else
				sRet.append("<input type=\"text\" name=\""+a_prefix+sName+"\" value=\""+Helper.htmlEncode(s)+"\"><br>\n");
		}
		return sRet.toString();
	}

	/**
	 * Applies the posted properties form: a field sent empty unsets its property.
	 * @exception IMException when the properties fail checkProperties; the old ones stay
	 */
	public void processPropertiesForm(String a_prefix, IMSession a_session) throws IMException {
		Properties old = (Properties)m_properties.clone();
		for (String sName : m_validProps.keySet()) {
			String s = a_session.imRequest.getVal(a_prefix+sName);
			if (s==null) continue;
			if (s.length()==0) m_properties.remove(sName);
			else m_properties.setProperty(sName, s);
		}
		try {
			checkProperties();
		}
		catch (IMException e) {
			m_properties = old;
			throw e;
		}
	}

	/**
	 * @return the attributes name="value" of the properties, by name
	 */
	public static String props2attribs(Properties a_props) {
		StringBuffer sRet = new StringBuffer();
		for (String sName : new TreeSet<String>(a_props.stringPropertyNames()))
			sRet.append(" "+sName+"=\""+a_props.getProperty(sName)+"\"");
		return sRet.toString();
	}

	/**
	 * Reads the attribute name="value" at the start of a_s into a_props.
	 * @return the rest of a_s, trimmed
	 * @exception IMException on a name not in a_validProps or a bad syntax
	 */
	public static String parseAttribute(String a_s, Properties a_props, Map<String,Object> a_validProps)
		throws IMException
	{
		int iEq = a_s.indexOf("=\"");
		int iEnd = a_s.indexOf('"', iEq+2);
		if (iEq<1 || iEnd<0)
			throw new IMException("Bad attribute syntax: \""+a_s+"\"");
		String sName = a_s.substring(0, iEq).trim();
		if (!a_validProps.containsKey(sName))
			throw new IMException("Unknown attribute \""+sName+"\"!");
		a_props.setProperty(sName, a_s.substring(iEq+2, iEnd));
		return a_s.substring(iEnd+1).trim();
	}

	/**
	 * @param a_skipEmpty whether blank lines are passed over
	 * @return the next line with its comments &lt;!--...--&gt; removed, null at the end
	 */
	public static String readLine(BufferedReader a_br, boolean a_skipEmpty) throws IOException {
		String s;
		do {
			s = a_br.readLine();
			if (s==null) return null;
			s = s.replaceAll("<!--.*?-->", "");
		} while (a_skipEmpty && s.trim().length()==0);
		return s;
	}

	public static String indentXML(String a_sIndent) {
		return a_sIndent+"\t";
	}

	public static String unIndentXML(String a_sIndent) {
		return a_sIndent.isEmpty() ? "" : a_sIndent.substring(1);
	}

	public static String indent(String a_sIndent) {
		return a_sIndent+"  ";
	}

	public static String unIndent(String a_sIndent) {
		return a_sIndent.length()<2 ? "" : a_sIndent.substring(2);
	}
}
