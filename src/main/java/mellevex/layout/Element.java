package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.ReportDataSource;
import mellevex.layout.macro.Macro;
import mellevex.layout.macro.input.InputMacro;
import mellevex.layout.validator.Validator;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The Element contains a number of Strings, and a number of Macros.
 * Strings and macros interleave: number of strings = 1 + number of macros.
 * The exception is (strings = ["&nbsp;] and macro = []).
 */
public class Element extends LayoutPart
{
	private static final  String HIDEIFEMPTY="hideifempty";
	
	private  static final Map<String,Object> VALIDPROPS;
	private  static final  List<String> PROPSLIST = new ArrayList<String>();
	static
	{
		VALIDPROPS = new HashMap<String,Object>();
		Set<String> lAllowedValues;
		
		lAllowedValues = new HashSet<String>();
		lAllowedValues.add("normal");
		lAllowedValues.add("editonly");
		lAllowedValues.add("viewonly");
		lAllowedValues.add("printfriendly");
		VALIDPROPS.put("parttype",lAllowedValues);
		// PROPSLIST fixes the order of properties in the properties form. VALIDPROPS is a HashMap
		// and has no order.
		PROPSLIST.add("parttype");

		
		lAllowedValues = new HashSet<String>();
		lAllowedValues.add("left");
		lAllowedValues.add("center");
		lAllowedValues.add("right");
		VALIDPROPS.put("horizontal_arrangement",lAllowedValues);
		PROPSLIST.add("horizontal_arrangement");
		
		lAllowedValues = new HashSet<String>();
		lAllowedValues.add("top");
		lAllowedValues.add("center");
		lAllowedValues.add("bottom");
		VALIDPROPS.put("vertical_arrangement",lAllowedValues);
		PROPSLIST.add("vertical_arrangement");
		
		VALIDPROPS.put("bgcolor","");
		PROPSLIST.add("bgcolor");
		VALIDPROPS.put("styleClass","");
		PROPSLIST.add("styleClass");
		VALIDPROPS.put("innercolor","");
		PROPSLIST.add("innercolor");
		VALIDPROPS.put("padding",Long.valueOf(0));
		PROPSLIST.add("padding");
		VALIDPROPS.put("spacing",Long.valueOf(0));
		PROPSLIST.add("spacing");
		VALIDPROPS.put("fontsize","");
		PROPSLIST.add("fontsize");
		VALIDPROPS.put("fontcolor","");
		PROPSLIST.add("fontcolor");
		VALIDPROPS.put("bold",Boolean.TRUE);
		PROPSLIST.add("bold");
		VALIDPROPS.put("italic",Boolean.TRUE);
		PROPSLIST.add("italic");
		
		VALIDPROPS.put(HIDEIFEMPTY,Boolean.TRUE);
		PROPSLIST.add(HIDEIFEMPTY);
		
		VALIDPROPS.put("id","");
		PROPSLIST.add("id");

	}

	private List<String> m_lStrings = new ArrayList<String>();
	private List<Macro>  m_lMacros  = new ArrayList<Macro>();

	public Element(LayoutPart a_parent) {
		super(a_parent,VALIDPROPS);
		m_lStrings.add("&nbsp;");
	}

	public List<Macro> getMacros() {
		return m_lMacros;
	}

	public String getType() {
		// An unset parttype counts as "normal".
		String s = m_properties.getProperty("parttype");
		if (s==null) s="normal";
		return s;
	}

	private void checkMacros() {
		for(int i=0; i<m_lMacros.size(); i++) {
			Macro m = m_lMacros.get(i);
			try {
				m.init();
				m.check();

				// check the properties also
				m.checkProperties();
				// On success any earlier error is cleared. Failures are only recorded per macro
				// and never propagated from here.
				m.m_serror = null;
			}
			catch (IMException e) {
				m.m_serror=e.getMessage();
			}
		}
	}

	public void check() throws IMException {
		checkMacros();
		checkProperties();

		// Invariant: strings and macros interleave, so there is always exactly one more string
		// than macros.
		if ( m_lStrings.size() != m_lMacros.size() + 1
		)
			throw new IMException("Size mismatch around strings/macros in "+getClass().getName()+" "+getID()+"! ("+m_lStrings.size()+", "+m_lMacros.size()+")");

		String sID=getID();
		if (getRoot().getDescendant(sID, this)!=null) {
			
			int i=0;
			while (isIDinUse( sID+" ("+i+")",true)) i++; // append next index to the ID
				
			// The element takes the first free " (i)" suffix, so a re-check after this exception
			// passes. The exception is still thrown so the caller sees the duplicate.
			setID( sID+" ("+i+")" ); // for the re-check
			throw new IMException("Duplicate ID: \""+sID+"\"!");
		}

	}

	/**
	 * @return the list of this LayoutPart's children (the macros); never null.
	 */
	public List getChildren() 
	{
		return m_lMacros;
	}


	public String generateXML(String a_sIndent) 
	{
		String sID=getID();
		String sIDComment="<!--"+sID+"-->";
		if (sID == null) {
			sIDComment="";
		}
		String sRet=a_sIndent+"<element"+props2attribs(m_properties)+">"+sIDComment+"\n";
		// special case: the trivial element
		if (m_lStrings.size() == 0 || m_lStrings.size() == 1 && m_lStrings.get(0).trim().equals("&nbsp;")) {
			sRet=a_sIndent+"<element"+props2attribs(m_properties)+"/>"+sIDComment+"\n";
			return sRet;
		}
		String sIndent=indentXML(a_sIndent);

		String request="";
		for (int i=0; i<m_lMacros.size(); i++) {
			request=request+m_lStrings.get(i);
			request=request+m_lMacros.get(i).generateXML("");
		}
		request=request+m_lStrings.get(m_lStrings.size()-1);

		String request2="";
		int index=request.indexOf('\n');
		// Each line of the contents is re-indented one level inside the element tag.
		while (index>0) {
			request2=request2+sIndent+request.substring(0,index)+"\n";
			request=request.substring(index+1);
			index=request.indexOf('\n');
		}
		if (request.length()>0) {
			request2=request2+sIndent+request+"\n";
		}

		sRet=sRet + request2;
		String sUnindent=unIndentXML(sIndent);
		sRet=sRet+sUnindent+"</element>"+sIDComment+"\n";
		return sRet;
	}

	public static final String unifyBRs(String a_sString) {
		String s=a_sString;
		s=Helper.replace(s,"<br/>","<br>");
		s=Helper.replace(s,"<Br/>","<br>");
		s=Helper.replace(s,"<bR/>","<br>");
		s=Helper.replace(s,"<BR/>","<br>");
		s=Helper.replace(s,"<Br>", "<br>");
		s=Helper.replace(s,"<bR>", "<br>");
		s=Helper.replace(s,"<BR>", "<br>");
		return s;
	}

	/** 
	 * Unifies the line breaks and closes any open underlining before each
	 * line break, reopening it right after the break.
	 */
	public static final String unUnderlineBRs(String a_sString) {
		StringBuffer sRet=new StringBuffer((int)(a_sString.length()*1.1));
		String s=a_sString;
		s=Element.unifyBRs(s);
		s=Helper.replace(s,"<U>","<u>");
		s=Helper.replace(s,"</U>","</u>");
		// The sentinel holds all three markers, so the indexOf calls below always find a match and
		// Math.min is never -1. Its length of 11 is the loop bound, so the sentinel itself is
		// never copied. Example: "a<u>b<br>c</u>" gives "a<u>b</u><br><u>c</u>".
		s=s+"<u></u><br>";
		int underline=0;
		while (s.length()>11) {
			if (s.startsWith("<br>")) {
				for (int i=0; i<underline; i++) sRet.append("</u>");
				sRet.append("<br>");
				for (int i=0; i<underline; i++) sRet.append("<u>");
				s=s.substring(4);
				continue;
			}
			if (s.startsWith("<u>")) {
				sRet.append("<u>");
				underline++;
				s=s.substring(3);
				continue;
			}
			if (s.startsWith("</u>")) {
				sRet.append("</u>");
				underline--;
				s=s.substring(4);
				continue;
			}
			// else: search to the right for the next interesting event;
			int ibr=s.indexOf("<br>");
			int iu =s.indexOf("<u>");
			int iu2=s.indexOf("</u>");
			int indexOflastIncrement=Math.min(ibr,Math.min(iu,iu2));
			sRet.append(s.substring(0,indexOflastIncrement));
			s=s.substring(indexOflastIncrement);
		}
		return sRet.toString();
	}




	/**
	 * Returns the HTML of this element for the XML editor.
	 */
	public String getXMLEditorHtml(String a_sIndent, LayoutDataSource a_dataSource, String a_renderingKey) {
		StringBuffer sRet=new StringBuffer(300);
		String s=getStyleClass(XMLEDITING);
		if (s==null) s="element";
		sRet.append(a_sIndent+"<div class=\""+s+"\">\n");
		String sIndent=indent(a_sIndent);
		sRet.append( getEditorPart(sIndent,a_dataSource.getSession(),a_renderingKey));
		sIndent=unIndent(sIndent);
		sRet.append(sIndent+"</div>\n");
		return sRet.toString();
	}

	/**
	 * Renders the strings and macros of this element as HTML for the given
	 * operating mode. An element consisting only of a single invisible macro
	 * (and whitespace) yields an empty string.
	 */
	public String getHtml(
		String a_sIndent,
		OperatingMode a_renderingMode, 
		LayoutDataSource a_dataSource, 
		String a_renderingKey)
	{
		StringBuffer sRet=new StringBuffer(100);

		// the XML editing mode's HTML is way complicated
		if (a_renderingMode.equals(XMLEDITING)) 
			return getXMLEditorHtml(a_sIndent, a_dataSource, a_renderingKey);

		boolean bPrintfriendly=a_renderingMode.equalsStrict(PRINTFRIENDLY);

		boolean bMacroVisible=false;
		for (int i=0; i<m_lMacros.size(); i++)
			bMacroVisible|=m_lMacros.get(i).dontHideMe();

		boolean bItalic=false;
		if ("true".equals(getProperty("italic"))) bItalic=true;

		boolean bBold=false;
		if ("true".equals(getProperty("bold"))) bBold=true;

		String sFontAttrs="";
		String sValue=getProperty("fontsize");
		if (sValue!=null && sValue.length()>0) sFontAttrs=sFontAttrs+" size=\""+sValue+"\"";
		sValue=getProperty("fontcolor");
		if (sValue!=null && sValue.length()>0) sFontAttrs=sFontAttrs+" color=\""+sValue+"\"";

		String defaultPadding="3";
		// a single tight macro gets no default padding
		if (m_lMacros.size()==1 && m_lMacros.get(0).isTight())
			defaultPadding="0";
		
		boolean invisibleElement=false;
		// A lone invisible macro hides the whole element unless some string holds non-whitespace
		// text. The HTML is still built, and "" is returned at the end.
		if (m_lMacros.size()==1 && m_lMacros.get(0).isInvisible())
		{
			invisibleElement=true; // assumption
			// but if there was sg not white space then this underlies the invisible macro...
			for (String s: m_lStrings)
				if (s.trim().length()>0)
				{
					invisibleElement=false;
				}
		}
		
		String sPadding = getProperty("padding",defaultPadding);
		String sSpacing = getProperty("spacing","0");

		// The ID comment is written both before the opening tag and after the closing tag.
		String sID=getID()==null?"":a_sIndent+"<!--"+getID()+"-->\n";
		sRet.append(sID);
		if (bPrintfriendly) {

			sRet.append(a_sIndent+"<table cellpadding="+sPadding+" cellspacing="+sSpacing+" width=\"100%\" "+(
					getParent().isTablelessMode(a_renderingMode,a_dataSource)
					?"" 
					:"height=\"100%\""))	;
			if (getProperty("bgcolor")!=null && !a_renderingMode.equals(PRINTFRIENDLY))
				sRet.append(" style=\"background-color: "+getProperty("bgcolor")+"\"");

			sRet.append("><tr><td");
		}
		else {
			sRet.append(a_sIndent+"<div");
		}


		// 
		// 1) setting the inner style attribute
		// 
		String s="";
		if (!bPrintfriendly) {
			s = s + ";width: 100%;height: 100%";
			if (sPadding != "0" ) s=s+";padding: "+sPadding;
			if (getProperty("bgcolor")!=null && !a_renderingMode.equals(PRINTFRIENDLY)) 
				s = s + ";background-color: "+getProperty("bgcolor");
			
		}

		if (getProperty("horizontal_arrangement") != null) s = s + ";"+"text-align: "+getProperty("horizontal_arrangement");
		if (getProperty("vertical_arrangement") != null) s = s + ";"+"vertical-align: "+getProperty("vertical_arrangement");
		if (getProperty("innercolor")!=null && !a_renderingMode.equals(PRINTFRIENDLY)) 
			s = s + ";background-color: "+getProperty("innercolor");


		if (s.length() > 0) sRet.append(" style=\""+s.substring(1)+"\"");

		if (getStyleClass(a_renderingMode)!=null) 
			sRet.append(" class=\""+getStyleClass(a_renderingMode)+"\"");


		sRet.append(">\n");
		String sIndent=indent(a_sIndent);
		if (sFontAttrs!=null && sFontAttrs.length()>0) {
			sRet.append(sIndent+"<font"+sFontAttrs+">\n");
			sIndent=indent(sIndent);
		}
		if (bBold)   {
			sRet.append(sIndent+"<b>\n");
			sIndent=indent(sIndent);
		}
		if (bItalic) {
			sRet.append(sIndent+"<i>\n");
			sIndent=indent(sIndent);
		}

		// external elements and finalized reports are rendered as in viewing mode while editing
		OperatingMode o=a_renderingMode;
		// The adjusted mode o decides the "out-of-mode" test, input-macro focus handling and the macros' HTML below.
		if (a_renderingMode.equals(EDITING)) {
			if (isInType("external")||
					(a_dataSource instanceof ReportDataSource && ((ReportDataSource)a_dataSource).isFinal()))
			  o=VIEWING;
		}

		boolean bMetNontrivialFragment=false; // false	

		// 
		// 2) catering for "out-of-mode" elements in the given rendering mode 
		// 
		if (!getType().equals("normal")) {
			if (getType().equals("viewonly")) {
				// A viewonly element renders only a placeholder outside the adjusted viewing mode.
				if (!o.equals(VIEWING)) {
					// and (if not) fill in with indifference
					sRet.append(sIndent+"&nbsp;\n");
					// and bail out, since all what we have is grey
					bMetNontrivialFragment=	true; // code below is happy to skip grey
				}
			}
			else if (!o.equals(getType()) && !bMacroVisible) {
				// and (if not) fill in with indifference
				sRet.append(sIndent+"&nbsp;\n");
				// and bail out, since all what we have is grey
				bMetNontrivialFragment=	true; // code below is happy to skip grey
			}

		}

		//
		// 3) if we are still optimistic about contents, we embed half-by-half the
		// Strings and the Macros.
		//
		if (!bMetNontrivialFragment) {
		sRet.append(sIndent+Helper.replace(m_lStrings.get(0),"\n","\n"+sIndent));
		for (int i=0; i<m_lMacros.size(); i++)
			{
				Macro macro= m_lMacros.get(i);
				
				// input macros may move the focus target while editing
				if ( EDITING.equals(o) && (macro instanceof InputMacro) ) 
				{
					if (a_dataSource instanceof DBLayoutDataSource)
					{
						// The focus target is kept per rendering key, and each input macro may
						// replace it.
						String oldID=getRenderStuff(a_renderingKey).getProperty("ID2BFocused");
						{
							String newID = macro.getFocusID((DBLayoutDataSource)a_dataSource,oldID);
							if (newID!=oldID) {
								Helper.DEBUG("Element.getHtml",
									"setting focusedID from \""+oldID+"\" to \""+newID+"\" on behalf of "+macro.getID());
								getRenderStuff(a_renderingKey).setProperty("ID2BFocused",newID);
							}
							else
								Helper.DEBUG("Element.getHtml",
									"not setting focusedID to \""+newID+"\" on behalf of "+macro.getID());
						}
					}
								
				
				}
				
				sRet.append(unifyBRs(macro.getMacroHtml(sIndent,o,a_dataSource,a_renderingKey)));
				sRet.append(unifyBRs(Helper.replace(m_lStrings.get(i+1),"\n","\n"+sIndent)));
			}
		
		String str=sRet.toString();
		// A trailing indentation from the last string is dropped, and the output always ends with
		// a newline.
		if (str.endsWith(sIndent))
			str=str.substring(0,sRet.length()-sIndent.length());
		if (!str.endsWith("\n"))
			str=str+"\n";
		sRet=new StringBuffer(str);
		}

		// 
		// 4) closing tags for the formatting ("B", "I", "FONT" at the moment)
		// 
		if (bItalic) {
			sIndent=unIndent(sIndent);
			sRet.append(sIndent+"</i>\n");
		}
		if (bBold) {
			sIndent=unIndent(sIndent);
			sRet.append(sIndent+"</b>\n");
		}
		if (sFontAttrs!=null && sFontAttrs.length()>0) {
			sIndent=unIndent(sIndent);
			sRet.append(sIndent+"</font>\n");
		}

		// 
		// 5) toplevel tag
		// 
		sIndent=unIndent(sIndent);
		if (bPrintfriendly) { 
			sRet.append(sIndent+"</td></tr></table>\n");
		}
		else {
			sRet.append(sIndent+"</div>\n");
		}
		sRet.append(sID);
		if (invisibleElement)
			return "";
		
	
		return sRet.toString();
	}


	/**
	 * The String a_sline contains the tag "<element>" with possibly
	 * some attributes, like the type of the element.
	 * If the inline closing "/>" is found, the reading process
	 * ends here.
	 * If not, the contents is parsed. End condition here is a line having a
	 * closing "</element>" tag (disregarding leading/trailing whitespace)
	 */
	public void parseXML(String a_sLine, BufferedReader a_br) throws IMException 
	{
		String s;
		m_lStrings.clear();
		m_lMacros.clear();
		s=a_sLine.trim();
		if (!s.startsWith("<element"))
			throw new RuntimeException("Invalid inputlinefor an Element: \""+s+"\""); 
		s=s.substring(8).trim();
		while (!(s.startsWith(">") || s.startsWith("/>")))
			s=parseAttribute(s,m_properties,VALIDPROPS);

		if (s.startsWith("/>")) {
			 // A self-closed element gets the same single "&nbsp;" string as a new one.
			 m_lStrings.add("&nbsp;");
			 return;
		}

		s=s.substring(1);
		try {
			// An opening tag alone on its line means the contents start on the next line.
			if (s.trim().length()==0) {
				s=readLine(a_br,false);
				if (s!=null) s=s.trim(); // we trim the input string
			}
			String sstr="";

			while (s!=null && !s.startsWith("</element>")) {
				// Text before each macro is trimmed and becomes the string preceding it.
				// Macro.getMacro consumes the macro and returns the rest of the line.
				int index=s.indexOf("<macro");
				while (index!=-1) {
					if (index>0) sstr=sstr+s.substring(0,index).trim();
					m_lStrings.add(sstr);
					sstr="";
					s=s.substring(index);
					s=Macro.getMacro(s,m_lMacros,this);
					index=s.indexOf("<macro");
				}           

				sstr=sstr+s+"\n";

				if (s.trim().endsWith("</element>")) {
					// This drops the trailing "</element>" (10 chars) plus the "\n" appended just
					// above.
					sstr=sstr.substring(0,sstr.length() - 10 - 1);
					s="</element>";
					break;
				}
				s=readLine(a_br,false);
				if (s!=null) s=s.trim(); // we trim the input string

			}
			// Input ended before a "</element>" line was read.
			if (s==null)
				throw new IMException("Closing tag of element could not be identified!"); 
			m_lStrings.add(sstr);
		}
		catch (IOException e) { throw new IMException(e.toString()); }

	}

	public void init() throws IMException
	{
		for(int i=0; i<m_lMacros.size(); i++) {
			LayoutPart lp = m_lMacros.get(i);
			lp.setParent(this);
			lp.init();
		}
	}

	protected boolean isVisible(OperatingMode a_renderingMode, LayoutDataSource a_dataSource) {
		String sType=getType();

		if (a_renderingMode.equals(XMLEDITING)) 
			return true;
		
		// printfriendly and editonly elements show only in their own mode. XML editing, handled
		// above, shows everything.
		if (sType.equals("printfriendly") && !a_renderingMode.equals(PRINTFRIENDLY)) return false;
		if (sType.equals("editonly") && !a_renderingMode.equals(EDITING)) return false;
		
		// With hideifempty set, the element is hidden when no macro is visible and every string is
		// blank.
		if ("true".equals(getProperty(HIDEIFEMPTY)))
		{
			boolean hidden=true;
			for (Macro m:m_lMacros)
				if (m.isVisible(a_renderingMode,a_dataSource))
				{
					hidden=false;
					break;
				}
			if (hidden)
				for (String s: m_lStrings)
					if (s.trim().length()>0)
					{
						hidden=false;
						break;
					}
			
			if (hidden) return false;
		}
			
		
		
		// view-only elements show while editing only for final reports
		if (sType.equals("viewonly") && !a_renderingMode.equals(VIEWING)) {
			try {
				if (a_renderingMode.equals(EDITING)) {
					ReportDataSource rRds=(ReportDataSource)a_dataSource;
					if (rRds.isFinal())
						return true;
				}
			}
			catch (Throwable t) {} // the cast is a test, whether or not successful
			
			return false;
		}
		return true;
	}
	
	/**
	 * For the XML editor only, sets the contents from a user-supplied macro string
	 */
	public void setMacro(String a_sMacro) throws IMException
	{
		m_lMacros.clear(); 
		m_lStrings.clear();
	    Macro.getMacro(a_sMacro,m_lMacros,this);
	    // One leading and one trailing empty string around the single macro keep the
	    // strings/macros invariant.
	    m_lStrings.add("");
	    m_lStrings.add("");
	}

	/**
	 * Returns the properties part of this Part's form.
	 */
	public String getPropertiesForm(String a_prefix, IMSession a_session) {
		return getPropertiesForm(a_prefix,a_session,VALIDPROPS,PROPSLIST,null);
	}

	/**
	 * The Element cannot pass this invocation anywhere (has no real "children")
	 */
	public void addChild(String  a_selectedID,String  a_newID,IMRequest a_r) 
		throws IMException 
	{
		throw new RuntimeException("This is not the way of adding a macro to an Element!!!");
	}

	/** 
	 * Not supported for elements.
	 */
	public void removeChild(String a_childID) throws IMException
	{
		throw new RuntimeException("not yet implemented...");
	}


	/**
	 * creates and returns the contents part of the editElementForm (for the XML editor) or of
	 * "editLiteralForm" for the same task inside literals.
	 */
	public  String getContentFormPart(String a_indent) 
	{
		String sRet="";
		String s="";
		// construct the request for the time being
		for (int i=0; i<m_lMacros.size(); i++) {
			// The source text is rebuilt from the interleaved strings and macros, then
			// HTML-encoded for the textarea.
			s=s+m_lStrings.get(i);
			s=s+m_lMacros.get(i).generateXML("");
		}
		s=s+m_lStrings.get(m_lStrings.size()-1);
		s=Helper.htmlEncode(s,false,false);
		
		sRet=sRet+ a_indent+"<textarea rows=16"+" cols=70 name=\"elementContent\">"+s+"</textarea>";
		return sRet;
	}

	/**
	 * In order to process the editElementForm (called from the XML editing).
	 * @see getContentFormPart
	 * @exception IMException on syntactical problems
	 */
	public void processContentFormPart(String a_in) throws IMException
	{
		// The old lists are kept so a parse failure can restore the previous contents unchanged.
		List lOldMacros=m_lMacros;
		m_lMacros=new ArrayList();
		List lOldStrings=m_lStrings;
		m_lStrings=new ArrayList();
		if (a_in.trim().length()==0) {
			// empty input yields an empty element
			m_lStrings.add("");
			return;
		}
		
		String s=a_in;
		String sstr="";
		int index=s.indexOf("<macro");
		while (index!=-1) {
			if (index>0) sstr=sstr+s.substring(0,index).trim();
			m_lStrings.add(sstr);
			sstr="";
			try {
				s=Macro.getMacro(s.substring(index),m_lMacros,this);
			}
			catch (IMException e) {
				m_lMacros=lOldMacros;
				m_lStrings=lOldStrings;
				throw e;
			}
			index=s.indexOf("<macro");
		}           

		// unlike a line read by parseXML, the input keeps its own line breaks
		sstr=sstr+s;

		m_lStrings.add(sstr);

		// This enforces the strings/macros invariant and ID uniqueness on the new contents.
		check();
	}

	/** 
	 * Returns the CSS style class of this element: the "styleClass" property
	 * if set, null if an inner color is set, the style class of a single
	 * macro if it has one, otherwise the inherited one.
	 */
	public  String getStyleClass(OperatingMode a_operatingMode)
	{
		// Precedence: an explicit styleClass, then null when innercolor is set, then the style
		// class of a lone macro, then the inherited one.
		String s=getProperty("styleClass");
		if (s!=null && s.length()>0) return s;
		if (getProperty("innercolor")!=null) return null; // innercolor property set

		if (m_lMacros.size()==1 && m_lMacros.get(0).getStyleClass( a_operatingMode)!=null)
			return m_lMacros.get(0).getStyleClass(a_operatingMode);

		return super.getStyleClass( a_operatingMode);
	}
	
	public void fwdChild(String a_ID) throws IMException {
		throw new RuntimeException("not yet implemented...");
	}
	
	public void bckChild(String a_ID) throws IMException{
		throw new RuntimeException("not yet implemented...");
	}

	/**
	 * @see mellevex.layout.LayoutPart#clone
	 */
	public LayoutPart clone(LayoutPart a_newParent) 
		throws IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException
	{
		Object[] os={a_newParent};
		// This relies on the first declared constructor taking just the parent.
		Element e=(Element)getClass().getDeclaredConstructors()[0].newInstance(os);
		e.m_properties=new Properties();
		e.m_properties.putAll(m_properties);
		for (int i=0; i<m_lMacros.size(); i++) {
			Macro m = (Macro)m_lMacros.get(i).clone(e);
			e.m_lMacros.add(m);
		}
		// The constructor already added "&nbsp;". Clearing first keeps the copy at one more string
		// than macros.
		e.m_lStrings.clear();
		e.m_lStrings.addAll( m_lStrings);

		int i;
		// The clone gets the first ID of the form "<id> (i)" that is not in use.
		for (i=0; isIDinUse(getID()+" ("+i+")",true); i++); // append next index to the ID
		try {
			e.setID(getID()+" ("+i+")");
		}
		catch (IMException t) {throw new RuntimeException(Helper.toString(t));}
		return e;
	}

	/** 
	 * @see mellevex.layout.LayoutPart
	 */
	public void checkMandatory(Validator a_errors) {
		// for each macro do
		for (int i=0; i<m_lMacros.size(); i++)
		{
			m_lMacros.get(i).checkMandatory(a_errors);
		}
	}
	
	/**
	 * returns an HTML description of the errors reported by the macros of this element
	 */
	public String getErrorPart() {
		StringBuffer sRet=new StringBuffer(
			"<nobr>"+super.getErrorPart()
			);
		boolean bFail=false;
		for (int i=0; i<m_lMacros.size(); i++) {
			if (m_lMacros.get(i).getErrorPart().length()>0) {
				bFail=true;
				sRet.append(m_lMacros.get(i).getErrorPart());
			}
		}
		// "" unless some macro reports an error, even when super.getErrorPart() is not empty.
		if (!bFail) return "";
		sRet.append("</nobr>");
		return sRet.toString();
	}

	public void checkErrorMessages() throws IMException {
		// Macro-level errors are gathered into a single exception listing every failing macro.
		checkMacros(); // invoked Macro-level check(), captured the error into m_serror
		boolean bFail=false;
		StringBuffer sRet=new StringBuffer("");
		for (int i=0; i<m_lMacros.size(); i++) {
			String errstring=m_lMacros.get(i).m_serror;
			if (errstring!=null && errstring.length()>0) {
				bFail=true;
				sRet.append("Element '"+this.getID()+"': error in macro "+ 
															m_lMacros.get(i).getID()+": "+
															errstring+"<br>");
			}		
		}
		if (bFail) throw new IMException(sRet.toString());
	}
}
