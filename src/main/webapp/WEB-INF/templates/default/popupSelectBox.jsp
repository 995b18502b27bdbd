<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><c:set var="w" value="${widget}"/>
<span id="${w.absoluteName}"><c:forEach items="${w.optionMap}" var="option"><c:if test="${option.key != ''}"><input type="hidden" name="${w.absoluteName}" value="<c:out value="${option.key}"/>"><c:out value="${option.value}"/><br></c:if></c:forEach></span>
<input type="button" value="Select..." onclick="window.open('${pageContext.request.contextPath}/common/popup.jsp?w=${w.absoluteName}', 'popup', 'width=640,height=480,scrollbars=yes')">
