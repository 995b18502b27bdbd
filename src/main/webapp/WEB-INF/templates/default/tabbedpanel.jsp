<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%@ taglib uri="kacang" prefix="x" %><c:set var="w" value="${widget}"/>
<c:set var="panels" value="${w.panels}"/>
<div class="tabs"><c:forEach items="${panels}" var="panel"><c:choose>
<c:when test="${panel.absoluteName == w.selectedName}"><b>[<c:out value="${panel.name}"/>]</b></c:when>
<c:otherwise><a href="?cn=${w.absoluteName}&amp;sc=${panel.absoluteName}">[<c:out value="${panel.name}"/>]</a></c:otherwise></c:choose> </c:forEach></div>
<div class="tab"><c:forEach items="${panels}" var="panel"><x:display name="${panel.absoluteName}"/></c:forEach></div>
