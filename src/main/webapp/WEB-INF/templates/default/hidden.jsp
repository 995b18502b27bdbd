<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%@ taglib uri="kacang" prefix="x" %><c:set var="w" value="${widget}"/>
<input type="hidden" name="${w.absoluteName}" value="<c:out value="${w.value}"/>">
