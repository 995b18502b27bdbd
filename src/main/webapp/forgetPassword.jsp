<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="kacang" prefix="c" %>
<c:lightWeightWidget name="forgetPasswordProcess" type="kacang.services.security.ui.ForgetPasswordFormProcess" properties="url=forgetPassword.jsp&forward=login.jsp"/>
<html>
<head><title>Forgotten password</title></head>
<body>
<h1>Forgotten password</h1>
<p>A new password is mailed to the address of your account.</p>
<c:lightWeightWidget name="forgetPasswordDisplay" type="kacang.services.security.ui.ForgetPasswordFormDisplay"/>
</body>
</html>
