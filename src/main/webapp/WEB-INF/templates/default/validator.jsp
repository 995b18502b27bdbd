<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%@ taglib uri="kacang" prefix="x" %><c:set var="w" value="${widget}"/>
<c:if test="${w.invalid}"><span class="error"><c:out value="${w.error}"/></span></c:if>
