<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="kacang" prefix="x" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<html>
<head><title>Language</title></head>
<body>
<h1><fmt:message key="general.label.greeting"/></h1>
<x:display name="locale.form"/>
<p><a href="index.jsp">Home</a></p>
</body>
</html>
