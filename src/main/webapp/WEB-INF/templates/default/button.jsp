<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%@ taglib uri="kacang" prefix="x" %><c:set var="w" value="${widget}"/>
<input type="submit" name="button*${w.absoluteName}" value="<c:out value="${w.text}"/>" <c:if test="${w.onClick != null}">onclick="<c:out value="${w.onClick}"/>"</c:if>>
