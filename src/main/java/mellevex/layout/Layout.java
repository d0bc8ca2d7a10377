/*
 * Holds the top-level elements of a layout and is the root of the part tree, since its parent is
 * null. parseXML fills the element list from a reader, and generateXML writes it back. getHtml
 * renders the elements visible in a mode. The check methods run one check on each element and
 * gather all failures into a single exception.
 */
package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.validator.Validator;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The root of a layout: the elements of one layout file, &lt;layout&gt; ... &lt;/layout&gt;, in order.
 */
public class Layout extends LayoutPart
{
	/**
	 * The order of this list is the order of output in both XML and HTML.
	 */
	private List<Element> m_lElements = new ArrayList<Element>();

	/**
	 * Lets checkAll take any one of the element checks as a method reference.
	 */
	private interface ElementCheck
	{
		void run(Element a_element) throws IMException;
	}

	public Layout() {
		// A null parent makes this the root. The empty map allows no properties, so
		// checkProperties rejects any property set on the layout.
		super(null, new HashMap<String,Object>());
	}

	public String getType() {
		return "layout";
	}

	/**
	 * @return the elements, the live list
	 */
	public List<Element> getChildren() {
		return m_lElements;
	}

	public void parseXML(BufferedReader a_br) throws IMException, IOException {
		// Clearing first makes a reparse replace the elements rather than add to them.
		m_lElements.clear();
		// Blank lines and comments are skipped, so the first real line must be <layout>, spaces
		// aside.
		String s = readLine(a_br, true);
		if (s==null || !s.trim().equals("<layout>"))
			throw new IMException("A layout starts with <layout>!");
		// Each further line starts an element; the element is given the reader so it can read its
		// own further lines.
		while ((s = readLine(a_br, true))!=null && !s.trim().equals("</layout>")) {
			Element e = new Element(this);
			e.parseXML(s, a_br);
			m_lElements.add(e);
		}
		// Null here means the input ended before </layout>.
		if (s==null)
			throw new IMException("Closing tag of layout could not be identified!");
	}

	public String generateXML(String a_sIndent) {
		StringBuffer sRet = new StringBuffer(a_sIndent+"<layout>\n");
		for (Element e : m_lElements)
			sRet.append(e.generateXML(indentXML(a_sIndent)));
		return sRet.append(a_sIndent+"</layout>\n").toString();
	}

	/**
	 * @return the HTML of each element visible in that mode
	 */
	public String getHtml(String a_sIndent, OperatingMode a_renderingMode, LayoutDataSource a_dataSource,
		String a_renderingKey)
	{
		StringBuffer sRet = new StringBuffer();
		for (Element e : m_lElements)
			if (e.isVisible(a_renderingMode, a_dataSource))
				sRet.append(e.getHtml(a_sIndent, a_renderingMode, a_dataSource, a_renderingKey));
		return sRet.toString();
	}

	/**
	 * Runs a_check on every element.
	 * @exception IMException with the messages of all elements that failed it
	 */
	private void checkAll(ElementCheck a_check) throws IMException {
		// Every element is checked even after one fails. Messages are joined with <br>; for
		// example, failures A and B give "A<br>B<br>".
		StringBuffer sErrors = new StringBuffer();
		for (Element e : m_lElements) {
			try {
				a_check.run(e);
			}
			catch (IMException exc) {
				sErrors.append(exc.getMessage()+"<br>");
			}
		}
		if (sErrors.length()>0) throw new IMException(sErrors.toString());
	}

	public void init() throws IMException {
		checkAll(Element::init);
	}

	public void check() throws IMException {
		checkAll(Element::check);
	}

	public void checkErrorMessages() throws IMException {
		checkAll(Element::checkErrorMessages);
	}

	public void checkMandatory(Validator a_errors) {
		// Mandatory-field errors are collected in a_errors rather than thrown, so every element is
		// visited.
		for (Element e : m_lElements)
			e.checkMandatory(a_errors);
	}
}
