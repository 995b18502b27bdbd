<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%@ taglib uri="kacang" prefix="x" %><c:set var="w" value="${widget}"/>
<c:forEach items="${w.optionMap}" var="option"><c:if test="${option.key != ''}"><input type="hidden" name="${w.absoluteName}" value="<c:out value="${option.key}"/>"><c:out value="${option.value}"/><br></c:if></c:forEach>
<div class="popup"><c:forEach items="${w.children}" var="child"><x:display name="${child.absoluteName}"/></c:forEach></div>
