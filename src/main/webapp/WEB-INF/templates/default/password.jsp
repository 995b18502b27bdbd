<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%@ taglib uri="kacang" prefix="x" %><c:set var="w" value="${widget}"/>
<input type="password" name="${w.absoluteName}" value="" <c:if test="${w.size > 0}">size="${w.size}"</c:if>><c:forEach items="${w.children}" var="child"><x:display name="${child.absoluteName}"/></c:forEach>
