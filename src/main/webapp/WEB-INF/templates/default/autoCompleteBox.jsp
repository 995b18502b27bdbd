<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%@ taglib uri="kacang" prefix="x" %><c:set var="w" value="${widget}"/>
<input type="text" name="${w.absoluteName}" value="<c:out value="${w.value}"/>" list="${w.optionsVarName}" autocomplete="off">
<datalist id="${w.optionsVarName}"><c:forEach items="${w.options}" var="option"><option value="<c:out value="${option}"/>"></c:forEach></datalist>
<script>var ${w.optionsVarName} = [<c:forEach items="${w.options}" var="option" varStatus="s">"<c:out value="${option}"/>"<c:if test="${!s.last}">,</c:if></c:forEach>];</script><c:forEach items="${w.children}" var="child"><x:display name="${child.absoluteName}"/></c:forEach>
