<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%@ taglib uri="kacang" prefix="x" %><c:set var="w" value="${widget}"/>
<table class="calendarbox">
<tr><th><a href="?cn=${w.absoluteName}&amp;et=prev&amp;${w.monthName}=${w.month}">&lt;</a></th>
<th colspan="5">${w.month + 1}/${w.year}</th>
<th><a href="?cn=${w.absoluteName}&amp;et=next&amp;${w.monthName}=${w.month}">&gt;</a></th></tr>
<tr><c:forEach items="${w.daysInWeek}" var="day"><th><c:out value="${day}"/></th></c:forEach></tr>
<c:forEach items="${w.calendarEntries}" var="week"><tr><c:forEach items="${week}" var="day"><td><c:if test="${day != null}"><c:choose>
<c:when test="${day == w.selectedDayOfMonth && w.month == w.selectedMonth && w.year == w.selectedYear}"><b>${day}</b></c:when>
<c:otherwise><a href="?cn=${w.absoluteName}&amp;et=date&amp;${w.dayOfMonthName}=${day}">${day}</a></c:otherwise></c:choose></c:if></td></c:forEach></tr></c:forEach>
</table><c:forEach items="${w.children}" var="child"><x:display name="${child.absoluteName}"/></c:forEach>
