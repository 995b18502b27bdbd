<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%@ taglib uri="kacang" prefix="x" %>
<%-- Shows the popup of the popup select box named by w; once rows are picked, they replace the box's options in the opener. --%>
<html>
<head><title>Select</title></head>
<body>
<c:set var="box" value="${widgets[param.w]}"/>
<c:choose><c:when test="${forward.name == 'select'}">
<div id="picked"><c:forEach items="${box.optionMap}" var="option"><input type="hidden" name="<c:out value="${param.w}"/>" value="<c:out value="${option.key}"/>"><c:out value="${option.value}"/><br></c:forEach></div>
<script>
    var target = window.opener ? window.opener.document.getElementById('<c:out value="${param.w}"/>') : null;
    if (target) { target.innerHTML = document.getElementById('picked').innerHTML; window.close(); }
</script>
</c:when><c:when test="${box != null}"><x:display name="${box.popupForm.absoluteName}"/></c:when></c:choose>
</body>
</html>
