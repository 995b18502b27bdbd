<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%@ taglib uri="kacang" prefix="x" %><c:set var="w" value="${widget}"/>
<c:set var="cal" value="${w.calendar}"/>
<select name="${w.dayName}"><c:forEach begin="1" end="31" var="d"><option value="${d}" <c:if test="${cal != null && d == cal.time.date}">selected</c:if>>${d}</option></c:forEach></select>
<select name="${w.monthName}"><c:forEach begin="1" end="12" var="m"><option value="${m}" <c:if test="${cal != null && m == cal.time.month + 1}">selected</c:if>>${m}</option></c:forEach></select>
<input type="text" name="${w.yearName}" size="4" value="${cal != null ? cal.time.year + 1900 : ''}"><c:forEach items="${w.children}" var="child"><x:display name="${child.absoluteName}"/></c:forEach>
