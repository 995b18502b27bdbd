<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%@ taglib uri="kacang" prefix="x" %><c:set var="w" value="${widget}"/>
<table class="peanut-view"><tr>
<c:forEach items="${w.children}" var="child" varStatus="status"><td><x:display name="${child.absoluteName}"/></td><c:if test="${status.count % w.columns == 0 && !status.last}"></tr><tr></c:if></c:forEach>
</tr></table>
