<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%@ taglib uri="kacang" prefix="x" %><c:set var="w" value="${widget}"/>
<ul class="menu"><c:forEach items="${w.menuItems}" var="item"><li><a href="${pageContext.request.contextPath}<c:out value="${item.url}"/>"><c:out value="${item.label}"/></a></li></c:forEach></ul>
