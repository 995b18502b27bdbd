<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%@ taglib uri="kacang" prefix="x" %><%@ page import="kacang.stdui.TableColumn, org.apache.commons.beanutils.PropertyUtils" %><c:set var="w" value="${widget}"/><c:set var="model" value="${w.model}"/>
<c:if test="${!w.contained}"><form name="${w.absoluteName}" method="post" action="">
<input type="hidden" name="cn" value="${w.absoluteName}"><input type="hidden" name="et" value="action"></c:if>
<div class="table-filters">
<c:forEach items="${model.filterList}" var="filter"><c:out value="${filter.label}"/> <x:display name="${filter.widget.absoluteName}"/> </c:forEach>
<c:choose><c:when test="${w.showPageSize}"><x:display name="${w.filterForm.absoluteName}.pageSizeSelectBox"/></c:when>
<c:otherwise><input type="hidden" name="${w.filterForm.absoluteName}.pageSizeSelectBox" value="${w.pageSize}"></c:otherwise></c:choose>
<x:display name="${w.filterForm.absoluteName}.filter"/>
</div>
<table class="table" <c:if test="${w.width != null}">width="${w.width}"</c:if>>
<tr><th></th><c:if test="${w.numbering}"><th>#</th></c:if>
<c:forEach items="${model.columnList}" var="column"><th><c:choose>
<c:when test="${w.sortable}"><a href="?cn=${w.absoluteName}&amp;et=sort&amp;sort=${column.property}&amp;desc=${w.sort == column.property && !w.desc}"><c:out value="${column.header}"/></a><c:if test="${w.sort == column.property}">${w.desc ? '&#9660;' : '&#9650;'}</c:if></c:when>
<c:otherwise><c:out value="${column.header}"/></c:otherwise></c:choose></th></c:forEach></tr>
<c:forEach items="${model.tableRows}" var="row" varStatus="status"><c:set var="key" value="${row[model.tableRowKey]}"/>
<tr><td><input type="${w.multipleSelect ? 'checkbox' : 'radio'}" name="${w.tableRowName}" value="<c:out value="${key}"/>" <c:if test="${w.selectedRowMap[key] != null}">checked</c:if>></td>
<c:if test="${w.numbering}"><td>${w.startIndex + status.count}</td></c:if>
<c:forEach items="${model.columnList}" var="column"><td><%
    TableColumn column = (TableColumn) pageContext.getAttribute("column");
    Object row = pageContext.getAttribute("row");
    Object value = (row instanceof java.util.Map) ? ((java.util.Map) row).get(column.getProperty()) : PropertyUtils.getProperty(row, column.getProperty());
    pageContext.setAttribute("cell", column.getFormat() != null ? column.getFormat().format(value) : value);
%><c:choose><c:when test="${column.urlParam != null}"><a href="?cn=${w.absoluteName}&amp;et=sel&amp;${column.urlParam}=<c:out value="${key}"/>">${column.format != null ? cell : ''}<c:if test="${column.format == null}"><c:out value="${cell}"/></c:if></a></c:when>
<c:when test="${column.format != null}">${cell}</c:when><c:otherwise><c:out value="${cell}"/></c:otherwise></c:choose></td></c:forEach></tr>
</c:forEach>
</table>
<div class="table-actions">
<c:forEach items="${model.actionList}" var="action"><input type="submit" name="button*${w.absoluteName}.${action.action}" value="<c:out value="${action.label}"/>" <c:if test="${action.confirmation != null}">onclick="return confirm('<c:out value="${action.confirmation}"/>')"</c:if>> </c:forEach>
</div>
<div class="table-pages">Page ${w.currentPage} of ${w.pageCount}:
<c:forEach begin="1" end="${w.pageCount}" var="p"><c:choose><c:when test="${p == w.currentPage}"><b>${p}</b></c:when>
<c:otherwise><a href="?cn=${w.absoluteName}&amp;et=page&amp;page=${p}">${p}</a></c:otherwise></c:choose> </c:forEach></div>
<c:if test="${!w.contained}"></form></c:if>
