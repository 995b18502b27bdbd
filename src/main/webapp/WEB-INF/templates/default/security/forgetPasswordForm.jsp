<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<c:set var="form" value="${requestScope.forgetPasswordForm}"/>
<form method="post" action="<c:out value="${form.url}"/>">
    <table>
        <tr><td>Email</td><td><input type="text" name="forgetPasswordEmail" value="<c:out value="${param.forgetPasswordEmail}"/>">
            <span class="error"><c:out value="${form.message.forgetPasswordEmail}"/></span></td></tr>
        <tr><td></td><td><input type="submit" name="action" value="Retrieve Password"></td></tr>
    </table>
</form>
