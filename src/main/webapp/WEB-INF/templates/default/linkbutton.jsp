<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%@ taglib uri="kacang" prefix="x" %><c:set var="w" value="${widget}"/>
<a class="button" href="<c:out value="${w.url}"/>"><button type="button"><c:out value="${w.text}"/></button></a>
