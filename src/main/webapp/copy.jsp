<%@ page import="mellevex.jsputil.CopyUserToolbox, mellevex.imsession.IMEnvBase, mellevex.imsession.IMSession, mellevex.util.Helper, java.io.File, java.util.ArrayList, java.util.Collections, java.util.List" %><%
	String op = request.getParameter("cOp");
	String copyFrom = request.getParameter("cCopyFrom");
	String[] copyTo = request.getParameterValues("cCopyTo");
	String[] select = request.getParameterValues("cSelect");
	String[] options = { "Report template setting", "Saved layouts and matching rules", "Presets", "DICOM field settings",
		"Report templates", "Worklist filters", "Passwords", "Reset rights", "Preferences", "Calendar settings",
		"Keyboard macros", "Print layouts" };
%><HTML><HEAD><TITLE>Copy user settings</TITLE>
<SCRIPT src="<%= request.getContextPath() %>/webjars/jquery/3.7.1/jquery.min.js"></SCRIPT>
<SCRIPT Language="JavaScript">
function doSubmit(form, op) { form.cOp.value = op; form.submit(); }
function SelectAll(list) { for (var i = 0; i < list.options.length; i++) list.options[i].selected = true; }
function DeselectAll(list) { for (var i = 0; i < list.options.length; i++) list.options[i].selected = false; }
// selects the layouts of a smartlink
function selectLayoutSeq(seq) {
	var names = seq.split(","), list = document.userSelectForm.cLayouts;
	for (var i = 0; i < list.options.length; i++) if (names.indexOf(list.options[i].value) >= 0) list.options[i].selected = true;
}
// selects the layouts named like the chosen rules, which copySettings copies with them
function selectLayout() {
	var rules = document.userSelectForm.cRules, names = [];
	for (var i = 0; i < rules.options.length; i++) if (rules.options[i].selected) names.push(rules.options[i].value);
	selectLayoutSeq(names.join(","));
}
function writePasswordInput(id) { document.write('<INPUT type="password" id="' + id + '" name="' + id.replace("_", "") + '">'); }
</SCRIPT></HEAD><BODY>
<%
	if ("copy".equals(op))
	{
		List<String> errors = CopyUserToolbox.copySettings(new IMSession(request));
		for (String error : errors) CopyUserToolbox.printProblemTable(out, Helper.htmlEncode(error, true, false));
		if (errors.isEmpty()) out.println("All selected settings were copied.");
		out.println("<P><A href=\"copy.jsp\">Copy more</A>");
	}
	else if ("select".equals(op) && select == null)
		CopyUserToolbox.nothingSelected(out, copyFrom);
	else if ("select".equals(op))
	{
%><FORM METHOD=POST action="copy.jsp" name="userSelectForm">
<INPUT type="hidden" name="cOp" value="">
<INPUT type="hidden" name="cCopyFrom" value="<%= Helper.htmlEncode(copyFrom) %>">
<%
		for (String to : copyTo == null ? new String[0] : copyTo)
			out.println("<INPUT type=\"hidden\" name=\"cCopyTo\" value=\"" + Helper.htmlEncode(to) + "\">");
		for (String selected : select)
		{
			int n = Integer.parseInt(selected.substring(selected.indexOf("_") + 1));
			out.println("<INPUT type=\"hidden\" name=\"cSelect\" value=\"" + Helper.htmlEncode(selected) + "\">");
			out.println("<H3>" + options[n] + "</H3>");
			CopyUserToolbox.printSelectForm(out, n, copyFrom);
		}
%><P><INPUT type="button" value="Copy" onclick="doSubmit(this.form, 'copy')">
</FORM>
<%
	}
	else
	{
		List<String> users = new ArrayList<String>();
		File[] folders = new File(IMEnvBase.getEnv("USERS_DATA")).listFiles();
		for (File folder : folders == null ? new File[0] : folders)
			if (folder.isDirectory()) users.add(folder.getName());
		Collections.sort(users);
		if ("retry".equals(op)) out.println("<FONT color=\"red\">Choose at least one setting to copy.</FONT>");
%><FORM METHOD=POST action="copy.jsp" name="copyForm">
<INPUT type="hidden" name="cOp" value="">
Copy from: <SELECT name="cCopyFrom"><%
		for (String user : users)
			out.print("<OPTION value=\"" + Helper.htmlEncode(user) + "\"" + (user.equals(copyFrom) ? " SELECTED" : "") + ">" + Helper.htmlEncode(user));
%></SELECT>
<P>Copy to:<BR><SELECT name="cCopyTo" MULTIPLE size=10><%
		for (String user : users)
			out.print("<OPTION value=\"" + Helper.htmlEncode(user) + "\">" + Helper.htmlEncode(user));
%></SELECT>
<P><%
		for (int i = 0; i < options.length; i++)
			out.println("<INPUT type=\"checkbox\" name=\"cSelect\" value=\"copy_" + i + "\">" + options[i] + "<BR>");
%><P><INPUT type="button" value="Next" onclick="doSubmit(this.form, 'select')">
</FORM>
<%
	}
%></BODY></HTML>
