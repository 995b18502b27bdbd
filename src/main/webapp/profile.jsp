<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="kacang" prefix="c" %>
<c:lightWeightWidget name="profileProcess" type="kacang.services.security.ui.ProfileFormProcess"/>
<html>
<head><title>Profile</title></head>
<body>
<h1>Profile</h1>
<c:lightWeightWidget name="profileDisplay" type="kacang.services.security.ui.ProfileFormDisplay"/>
<p><a href="index.jsp">Home</a></p>
</body>
</html>
