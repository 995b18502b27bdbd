<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%@ taglib uri="kacang" prefix="x" %><c:set var="w" value="${widget}"/>
<div class="portlet"><div class="portlet-title"><b><c:out value="${w.name}"/></b>
<c:choose><c:when test="${w.minimized}"><a href="?cn=${w.absoluteName}&amp;et=max">[+]</a></c:when><c:otherwise><a href="?cn=${w.absoluteName}&amp;et=min">[-]</a></c:otherwise></c:choose>
<c:if test="${!w.permanent}"><a href="?cn=${w.absoluteName}&amp;et=close">[x]</a></c:if></div>
<div class="portlet-body"><jsp:include page="panel.jsp"/></div></div>
