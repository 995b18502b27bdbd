<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<c:set var="form" value="${requestScope.loginForm != null ? requestScope.loginForm : requestScope.widget}"/>
<form method="post" action="<c:out value="${form.url}"/>">
    <c:if test="${not empty form.message.error}"><p class="error"><c:out value="${form.message.error}"/></p></c:if>
    <input type="hidden" name="forward" value="<c:out value="${form.forward}"/>">
    <table>
        <tr><td>Username</td><td><input type="text" name="loginUsername" value="<c:out value="${param.loginUsername}"/>">
            <span class="error"><c:out value="${form.message.loginUsername}"/></span></td></tr>
        <tr><td>Password</td><td><input type="password" name="loginPassword">
            <span class="error"><c:out value="${form.message.loginPassword}"/></span></td></tr>
        <tr><td></td><td><label><input type="checkbox" name="rememberPassword" value="1"> Remember me</label></td></tr>
        <tr><td></td><td><input type="submit" name="action" value="Login"></td></tr>
    </table>
</form>
