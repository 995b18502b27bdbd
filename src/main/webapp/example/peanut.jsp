<%@ page contentType="text/html;charset=UTF-8" import="kacang.model.DaoException, kacang.peanut.model.PeanutInspector, example.Contact" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%@ taglib uri="kacang" prefix="x" %>
<%!
    private static boolean tableCreated;
%><%
    // PeanutDao.init creates the contacts' table the first time the page runs; it fails when the table is there
    if (!tableCreated) {
        try {
            PeanutInspector.getDao().init(new Contact());
        }
        catch (DaoException e) {
            // the table exists
        }
        tableCreated = true;
    }
%>
<html>
<head><title>Peanut example</title>
<style>.error { color: #b00; } .table th, .table td { border: 1px solid #ccc; padding: 2px 6px; }</style></head>
<body>
<h1>Contacts</h1>
<c:if test="${param.failed != null}"><p class="error">The contact was not saved: a name, an email address and a number for the age are needed.</p></c:if>
<x:display name="peanut.table"/>
<c:if test="${widgets['peanut.update'].id != null}">
<h2>Contact</h2>
<x:display name="peanut.view"/>
<h2>Update</h2>
<x:display name="peanut.update"/>
</c:if>
<h2>New contact</h2>
<x:display name="peanut.create"/>
<p><a href="../index.jsp">Home</a></p>
</body>
</html>
