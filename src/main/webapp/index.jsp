<%@ page contentType="text/html;charset=UTF-8" %>
<html>
<head><title>Kacang</title></head>
<body>
<h1>Kacang</h1>
<p>The application is running.</p>
</body>
</html>
