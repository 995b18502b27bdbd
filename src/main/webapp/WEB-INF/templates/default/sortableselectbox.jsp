<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%@ taglib uri="kacang" prefix="x" %><c:set var="w" value="${widget}"/>
<script src="${pageContext.request.contextPath}/common/kacang.js"></script>
<select name="${w.absoluteName}" id="${w.absoluteName}" multiple size="${w.rows}">
<c:forEach items="${w.optionMap}" var="option"><option value="<c:out value="${option.key}"/>"><c:out value="${option.value}"/></option></c:forEach>
</select>
<button type="button" onclick="moveOption('${w.absoluteName}', -1)">Up</button><button type="button" onclick="moveOption('${w.absoluteName}', 1)">Down</button>
<script>function ${w.absoluteNameForJavaScript}submit() { selectAll('${w.absoluteName}'); return true; }</script><c:forEach items="${w.children}" var="child"><x:display name="${child.absoluteName}"/></c:forEach>
