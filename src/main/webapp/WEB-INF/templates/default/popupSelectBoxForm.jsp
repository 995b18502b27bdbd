<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%@ taglib uri="kacang" prefix="x" %><c:set var="w" value="${widget}"/>
<form name="${w.absoluteName}" method="${w.method}" action="">
<input type="hidden" name="cn" value="${w.absoluteName}"><input type="hidden" name="et" value="action">
<x:display name="${w.popupTable.absoluteName}"/>
</form>
