<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%@ taglib uri="kacang" prefix="x" %><c:set var="w" value="${widget}"/>
<select name="${w.absoluteName}" id="${w.absoluteName}" <c:if test="${w.multiple}">multiple</c:if> <c:if test="${w.rows > 0}">size="${w.rows}"</c:if> <c:if test="${w.onChange != null}">onchange="<c:out value="${w.onChange}"/>"</c:if>>
<c:forEach items="${w.optionMap}" var="option"><option value="<c:out value="${option.key}"/>" <c:if test="${w.selectedOptions[option.key] != null}">selected</c:if>><c:out value="${option.value}"/></option></c:forEach>
</select><c:forEach items="${w.children}" var="child"><x:display name="${child.absoluteName}"/></c:forEach>
