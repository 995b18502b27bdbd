<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="kacang" prefix="c" %>
<c:lightWeightWidget name="loginProcess" type="kacang.services.security.ui.LoginFormProcess" properties="forward=index.jsp"/>
<html>
<head><title>Log in</title></head>
<body>
<h1>Log in</h1>
<c:lightWeightWidget name="loginDisplay" type="kacang.services.security.ui.LoginFormDisplay"/>
<p><a href="forgetPassword.jsp">Forgotten password</a> | <a href="signup.jsp">Sign up</a></p>
</body>
</html>
