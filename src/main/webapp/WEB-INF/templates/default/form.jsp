<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%@ taglib uri="kacang" prefix="x" %><c:set var="w" value="${widget}"/>
<c:choose><c:when test="${w.contained}"><jsp:include page="panel.jsp"/></c:when><c:otherwise>
<script src="${pageContext.request.contextPath}/common/kacang.js"></script>
<form name="${w.absoluteName}" id="${w.absoluteName}" method="${w.method}" action="" <c:if test="${w.enctype != null}">enctype="${w.enctype}"</c:if> <c:if test="${w.target != null}">target="${w.target}"</c:if> onsubmit="<c:out value="${w.attributeMap.onSubmit}"/>">
<input type="hidden" name="cn" value="${w.absoluteName}"><input type="hidden" name="et" value="action">
<c:if test="${!empty w.message}"><p class="error"><c:out value="${w.message}"/></p></c:if>
<c:if test="${w.invalid}"><p class="error">Please correct the fields marked below.</p></c:if>
<jsp:include page="panel.jsp"/>
</form>
</c:otherwise></c:choose>
