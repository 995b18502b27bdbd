<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%@ taglib uri="kacang" prefix="x" %><c:set var="w" value="${widget}"/>
<script src="${pageContext.request.contextPath}/common/kacang.js"></script>
<form name="${w.absoluteName}" id="${w.absoluteName}" method="post" action="">
<input type="hidden" name="cn" value="${w.absoluteName}"><input type="hidden" name="et" value="action">
<c:choose><c:when test="${w.invalid}"><p class="error">Please enter the group's name.</p></c:when>
<c:when test="${!empty w.message}"><p class="error"><c:out value="${w.message}"/></p></c:when></c:choose>
<table>
<tr><td>Name</td><td><x:display name="${w.groupName.absoluteName}"/></td></tr>
<tr><td>Description</td><td><x:display name="${w.description.absoluteName}"/></td></tr>
<tr><td>Active</td><td><x:display name="${w.active.absoluteName}"/></td></tr>
<tr><td>Users</td><td><x:display name="${w.users.absoluteName}"/></td></tr>
<tr><td>Permissions</td><td><x:display name="${w.permissions.absoluteName}"/></td></tr>
<tr><td></td><td><x:display name="${w.groupButton.absoluteName}"/> <x:display name="${w.cancelButton.absoluteName}"/></td></tr>
</table>
</form>
