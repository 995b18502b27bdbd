<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%@ taglib uri="kacang" prefix="x" %><c:set var="w" value="${widget}"/>
<c:if test="${w.displayTitle != null}"><b><c:out value="${w.displayTitle}"/></b></c:if>
<c:if test="${w.model != null}"><c:set var="node" value="${w.model}" scope="request"/><jsp:include page="treeNode.jsp"/></c:if>
