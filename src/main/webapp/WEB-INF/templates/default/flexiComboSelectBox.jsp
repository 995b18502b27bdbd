<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%@ taglib uri="kacang" prefix="x" %><c:set var="w" value="${widget}"/>
<script src="${pageContext.request.contextPath}/common/kacang.js"></script>
<table class="combo"><tr>
<td><c:out value="${w.leftSelectHeader}"/><br><x:display name="${w.leftSelect.absoluteName}"/></td>
<c:forEach items="${w.rightSelectList}" var="right"><td>
<button type="button" onclick="moveOptions('${w.leftSelect.absoluteName}', '${right.absoluteName}')">&gt;&gt;</button><br>
<button type="button" onclick="moveOptions('${right.absoluteName}', '${w.leftSelect.absoluteName}')">&lt;&lt;</button></td>
<td><c:out value="${w.rightSelectHeaderMap[right.name]}"/><br><x:display name="${right.absoluteName}"/></td></c:forEach>
</tr></table>
<script>function ${w.absoluteNameForJavaScript}submit() { selectAll('${w.leftSelect.absoluteName}');<c:forEach items="${w.rightSelectList}" var="right"> selectAll('${right.absoluteName}');</c:forEach> return true; }</script>
