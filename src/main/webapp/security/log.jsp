<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="kacang" prefix="x" %>
<html>
<head><title>Activity log</title>
<style>.error { color: #b00; } .table th, .table td { border: 1px solid #ccc; padding: 2px 6px; }</style></head>
<body>
<h1>Activity log</h1>
<x:display name="log.table"/>
<%-- an entry opened from the table shows below it, until its form is sent --%>
<% if ("sel".equals(request.getParameter("et"))) { %><x:display name="log.view"/><% } %>
<p><a href="../index.jsp">Home</a></p>
</body>
</html>
