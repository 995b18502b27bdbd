<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%@ taglib uri="kacang" prefix="x" %><c:set var="w" value="${widget}"/>
<input type="date" name="${w.absoluteName}" value="<c:out value="${w.postedValue}"/>"><c:forEach items="${w.children}" var="child"><x:display name="${child.absoluteName}"/></c:forEach>
