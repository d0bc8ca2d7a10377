<%@ page contentType="text/html; charset=UTF-8" import="java.sql.SQLException, java.util.List, mellevex.exception.IMException, mellevex.http.RMISubstitute, mellevex.imsession.IMSession, mellevex.jsputil.QuickViewImages, mellevex.jsputil.QuickViewImages.*, mellevex.jsputil.QuickViewSeries, mellevex.util.Helper" %>
<%!
	/** A table of the objects: file, instance number, SOP class and instance; frames, columns and rows of images; the document type. */
	static String objects(List<? extends QuickViewObject> a_objs)
	{
		StringBuilder html = new StringBuilder("<table border=\"1\"><tr><th>File</th><th>Number</th><th>SOP class</th><th>SOP instance</th><th>Frames</th><th>Columns</th><th>Rows</th><th>Document type</th></tr>\n");
		for (QuickViewObject obj : a_objs)
		{
			html.append("<tr><td>" + Helper.htmlEncode(obj.getFileName()) + "</td><td>" + Helper.htmlEncode(obj.getInstanceNumber()) + "</td><td>" + Helper.htmlEncode(obj.getSOPClassUID()) + "</td><td>" + Helper.htmlEncode(obj.getSOPInstanceUID()) + "</td>");
			if (obj instanceof QuickViewImageObject)
			{
				QuickViewImageObject img = (QuickViewImageObject) obj;
				html.append("<td>" + img.getFrameCount() + "</td><td>" + img.getCols() + "</td><td>" + img.getRows() + "</td>");
			}
			else
				html.append("<td></td><td></td><td></td>");
			html.append("<td>" + Helper.htmlEncode(obj.getDocumentType()) + "</td></tr>\n");
		}
		return html.append("</table>\n").toString();
	}
%>
<%
	String study = request.getParameter("study");
	String source = request.getParameter("source") == null ? study : request.getParameter("source");
	boolean api = Boolean.parseBoolean(request.getParameter("api"));
%>
<html>
<head><title>Quickview</title></head>
<body>
<h1>Quickview of study <%= Helper.htmlEncode(study) %></h1>
<%
	try
	{
		RMISubstitute.RMIContext ctx = new RMISubstitute.RMIContext(new IMSession(request));
		QuickViewImages qv = api ? QuickViewImages.rmiCollectForAPI(ctx, study, source)
			: QuickViewImages.rmiCollectQuickViewImages(ctx, study, source, Boolean.valueOf(request.getParameter("links")));
		for (QuickViewSeries series : qv.getSeries())
		{
			out.println("<h2>Series " + Helper.htmlEncode(series.getNumber()) + " " + Helper.htmlEncode(series.getModality()) + " " + Helper.htmlEncode(series.getDateTime()) + " "
				+ Helper.htmlEncode(series.getDescription()) + ": " + series.getCount() + " images, " + series.getFrames() + " frames</h2>");
			out.println(objects(series.getObjects()));
		}
		if (api)
		{
			out.println("<h2>Reports</h2>\n<table border=\"1\"><tr><th>UID</th><th>Type</th><th>Status</th><th>Normal status</th><th>Key images</th></tr>");
			for (QuickViewReport report : qv.getReports().values())
				out.println("<tr><td>" + Helper.htmlEncode(report.getSopInstanceUID()) + "</td><td>" + Helper.htmlEncode(report.getType()) + "</td><td>" + Helper.htmlEncode(report.getStatus())
					+ "</td><td>" + Helper.htmlEncode(report.getNormalStatus()) + "</td><td>" + report.getKeyImages() + "</td></tr>");
			out.println("</table>");
		}
		else
		{
			out.println("<h2>Documents</h2>\n" + objects(qv.getDocuments()));
			out.println("<h2>Attachments</h2>\n" + objects(qv.getAttachments()));
			out.println("<h2>Link objects</h2>\n" + (qv.getLinkObjects() == null ? "<p>not collected</p>" : objects(qv.getLinkObjects())));
		}
	}
	catch (IMException | SQLException | java.io.IOException exc)
	{
		out.println("<p><b>" + Helper.htmlEncode(exc.getMessage()) + "</b></p>");
	}
%>
</body>
</html>
