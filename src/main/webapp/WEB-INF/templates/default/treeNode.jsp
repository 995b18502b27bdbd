<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><c:set var="w" value="${widget}"/><c:set var="current" value="${requestScope.node}"/>
<ul class="tree"><li><c:set var="id" value="${current[w.displayId]}"/><c:choose>
<c:when test="${id == w.selectedId}"><b><c:out value="${current[w.displayProperty]}"/></b></c:when>
<c:otherwise><a href="?cn=${w.absoluteName}&amp;id=<c:out value="${id}"/>"><c:out value="${current[w.displayProperty]}"/></a></c:otherwise></c:choose>
<c:forEach items="${current[w.childrenProperty]}" var="child"><c:set var="node" value="${child}" scope="request"/><jsp:include page="treeNode.jsp"/></c:forEach>
</li></ul>
