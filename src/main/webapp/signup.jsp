<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="kacang" prefix="c" %>
<c:lightWeightWidget name="signupProcess" type="kacang.services.security.ui.SignupFormProcess" properties="forward=index.jsp"/>
<html>
<head><title>Sign up</title></head>
<body>
<h1>Sign up</h1>
<c:lightWeightWidget name="signupDisplay" type="kacang.services.security.ui.SignupFormDisplay"/>
</body>
</html>
