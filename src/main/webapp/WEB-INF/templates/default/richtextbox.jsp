<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%@ taglib uri="kacang" prefix="x" %><c:set var="w" value="${widget}"/>
<div class="richtextbox"><div class="preview">${w.value}</div>
<textarea name="${w.absoluteName}" rows="${w.rows}" cols="${w.cols}"><c:out value="${w.value}"/></textarea></div><c:forEach items="${w.children}" var="child"><x:display name="${child.absoluteName}"/></c:forEach>
