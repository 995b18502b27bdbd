<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="kacang" prefix="c" %>
<c:lightWeightWidget name="userActivateProcess" type="kacang.services.security.ui.UserActivateFormProcess" properties="forward=../login.jsp"/>
<html>
<head><title>Activate your account</title></head>
<body>
<h1>Activate your account</h1>
<c:lightWeightWidget name="userActivateDisplay" type="kacang.services.security.ui.UserActivateFormDisplay"/>
</body>
</html>
