<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="kacang" prefix="x" %>
<html>
<head><title>Users</title>
<style>.error { color: #b00; } .table th, .table td { border: 1px solid #ccc; padding: 2px 6px; }</style></head>
<body>
<h1>Users</h1>
<x:display name="users.userForm"/>
<p><a href="../index.jsp">Home</a></p>
</body>
</html>
