<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%@ taglib uri="kacang" prefix="x" %><c:set var="w" value="${widget}"/>
<a href="<c:out value="${w.url}"/>"><c:out value="${w.text}"/></a>
