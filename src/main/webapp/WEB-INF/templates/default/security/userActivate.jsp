<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<c:set var="form" value="${requestScope.userActivateForm}"/>
<c:choose>
    <c:when test="${form != null && form.user != null}">
        <form method="post" action="<c:out value="${form.url}"/>">
            <input type="hidden" name="uid" value="<c:out value="${form.userId}"/>">
            <input type="hidden" name="qualifier" value="<c:out value="${form.qualifier}"/>">
            <p>Activate the account of <c:out value="${form.user.username}"/>.</p>
            <input type="submit" name="action" value="Activate">
        </form>
    </c:when>
    <c:otherwise><p class="error">This activation link is not valid.</p></c:otherwise>
</c:choose>
