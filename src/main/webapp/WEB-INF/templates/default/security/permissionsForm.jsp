<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%@ taglib uri="kacang" prefix="x" %><c:set var="w" value="${widget}"/>
<c:forEach items="${w.permissionsForDisplay}" var="module"><p><b><c:out value="${module.key}"/></b><br>
<c:forEach items="${module.value}" var="permission"><x:display name="${w.absoluteName}.${permission}"/><br></c:forEach></p></c:forEach>
