<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%@ taglib uri="kacang" prefix="x" %><c:set var="w" value="${widget}"/>
<textarea name="${w.absoluteName}" rows="${w.rows}" cols="${w.cols}"><c:out value="${w.value}"/></textarea><c:forEach items="${w.children}" var="child"><x:display name="${child.absoluteName}"/></c:forEach>
