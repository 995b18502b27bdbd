<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%@ taglib uri="kacang" prefix="x" %><c:set var="w" value="${widget}"/>
<script src="${pageContext.request.contextPath}/common/kacang.js"></script>
<table class="combo"><tr>
<td><x:display name="${w.leftSelect.absoluteName}"/></td>
<td><x:display name="${w.leftButton.absoluteName}"/><br><x:display name="${w.rightButton.absoluteName}"/></td>
<td><x:display name="${w.rightSelect.absoluteName}"/></td>
</tr></table>
