<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="mellevex.imsession.IMEnvBase, mellevex.imsession.IMSession, mellevex.layout.*,
		mellevex.layout.datasource.ReportDataSource, mellevex.layout.validator.Validator, mellevex.util.Helper,
		java.io.*, java.nio.charset.StandardCharsets" %><%!
	// the message of an exception; the layout's messages join their lines with <br>
	String message(Exception a_exc) {
		return "<p style=\"color: red\">"+Helper.replace(Helper.htmlEncode(a_exc.getMessage()), "&lt;br&gt;", "<br>")+"</p>";
	}

	Layout load(File a_file) throws Exception {
		Layout layout = new Layout();
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(a_file), StandardCharsets.UTF_8))) {
			layout.parseXML(br);
		}
		return layout;
	}

	String hidden(String a_name, String a_value) {
		return "<input type=\"hidden\" name=\""+a_name+"\" value=\""+Helper.htmlEncode(a_value)+"\">";
	}
%><%
	request.setCharacterEncoding("UTF-8");
	IMSession imSession = new IMSession(request);
	String sName = request.getParameter("name");
	String sMode = request.getParameter("mode");
	String sReport = request.getParameter("report");
	OperatingMode mode = "editing".equals(sMode) ? LayoutPart.EDITING
		: "printfriendly".equals(sMode) ? LayoutPart.PRINTFRIENDLY
		: "xmlediting".equals(sMode) ? LayoutPart.XMLEDITING : LayoutPart.VIEWING;
	String sKey = "layout";
	String sHidden = hidden("name", sName)+hidden("mode", sMode)+hidden("report", sReport);
%><html>
<head><title>Layout <%= Helper.htmlEncode(sName) %></title></head>
<body>
<%
	File file = new File(IMEnvBase.getEnv("LAYOUTS"), sName == null ? "" : sName);
	String sEdit = mode == LayoutPart.XMLEDITING ? request.getParameter("edit") : null;
	String sOp = request.getParameter("op");
	if (sEdit != null && sOp != null) {
		// applied to the file, which the page then shows; on an error nothing is saved
		try {
			Layout layout = load(file);
			try { layout.init(); } catch (Exception exc) {}
			try { layout.check(); } catch (Exception exc) {}
			Element element = (Element)layout.getDescendant(sEdit, null);
			if ("copy".equals(sOp)) {
				Element clone = (Element)element.clone(layout);
				layout.getChildren().add(layout.getChildren().indexOf(element)+1, clone);
				out.println("<p>Copied as "+Helper.htmlEncode(clone.getID())+"</p>");
			}
			else {
				element.processPropertiesForm("p_", imSession);
				// a browser sends the line breaks of a textarea as CR LF
				element.processContentFormPart(Helper.replace(request.getParameter("elementContent"), "\r\n", "\n"));
				String sMacro = request.getParameter("macro");
				if (sMacro != null && sMacro.trim().length() > 0) element.setMacro(sMacro);
			}
			try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
				w.write(layout.generateXML(""));
			}
			out.println("<p>Saved "+Helper.htmlEncode(file.getPath())+"</p>");
		}
		catch (Exception exc) {
			out.println(message(exc));
		}
	}
	Layout layout;
	ReportDataSource ds;
	try {
		layout = load(file);
		ds = new ReportDataSource(imSession, sReport);
	}
	catch (Exception exc) {
		out.println(message(exc)+"</body></html>");
		return;
	}
	try { layout.init(); } catch (Exception exc) { out.println(message(exc)); }
	try { layout.check(); } catch (Exception exc) { out.println(message(exc)); }
	try { layout.checkErrorMessages(); } catch (Exception exc) { out.println(message(exc)); }

	if (sEdit != null && layout.getDescendant(sEdit, null) instanceof Element) {
		Element element = (Element)layout.getDescendant(sEdit, null);
%>
<form method="post" action="layout.jsp"><%= sHidden+hidden("edit", element.getID()) %>
<%= element.getContentFormPart("") %><br>
<%= element.getPropertiesForm("p_", imSession) %>
macro: <input type="text" name="macro" size="70"><br>
<button type="submit" name="op" value="save">Save</button>
<button type="submit" name="op" value="copy">Copy</button>
</form>
<hr>
<%
	}
%>
<form method="post" action="layout.jsp"><%= sHidden %>
<%= layout.getHtml("", mode, ds, sKey) %>
</form>
<%
	if (mode == LayoutPart.EDITING) {
		String sFocus = layout.getRenderStuff(sKey).getProperty("ID2BFocused");
		if (sFocus != null) out.println("<script>document.getElementById(\""+sFocus+"\").focus();</script>");
		Validator validator = new Validator(ds);
		layout.checkMandatory(validator);
		for (String s : validator.getErrors()) out.println("<p style=\"color: red\">"+Helper.htmlEncode(s)+"</p>");
	}
%>
</body>
</html>
