<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%@ taglib uri="kacang" prefix="x" %>
<html>
<head><title>Widget toolkit example</title>
<style>.error { color: #b00; } .table th, .table td { border: 1px solid #ccc; padding: 2px 6px; }</style></head>
<body>
<h1>Widget toolkit example</h1>
<x:display name="example.applicationMenu"/>
<x:display name="example.menu"/>
<h2>Form</h2>
<x:display name="example.form"/>
<p><b><x:display name="example.result"/></b></p>
<h2>Table</h2>
<p>Selected row: <c:if test="${param.et == 'sel'}"><c:out value="${param.id}"/></c:if></p>
<x:display name="example.table"/>
<h2>Calendar</h2>
<x:display name="example.calendar"/>
<h2>Tabbed panel</h2>
<x:display name="example.tabs"/>
<h2>Portlet</h2>
<x:display name="example.portlet"/>
<h2>Tree</h2>
<x:display name="example.tree"/>
</body>
</html>
