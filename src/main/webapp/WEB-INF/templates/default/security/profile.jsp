<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<c:set var="form" value="${requestScope.profileForm}"/>
<c:if test="${form != null}">
<form method="post" action="<c:out value="${form.url}"/>">
    <table>
        <tr><td>Username</td><td><input type="text" name="username" value="<c:out value="${form.username}"/>">
            <span class="error"><c:out value="${form.message.username}"/></span></td></tr>
        <tr><td>Password</td><td><input type="password" name="password">
            <span class="error"><c:out value="${form.message.password}"/></span></td></tr>
        <tr><td>Confirm password</td><td><input type="password" name="confirmPassword">
            <span class="error"><c:out value="${form.message.confirmPassword}"/></span></td></tr>
        <tr><td>First name</td><td><input type="text" name="firstName" value="<c:out value="${form.firstName}"/>"></td></tr>
        <tr><td>Last name</td><td><input type="text" name="lastName" value="<c:out value="${form.lastName}"/>"></td></tr>
        <tr><td>Email</td><td><input type="text" name="email" value="<c:out value="${form.email}"/>">
            <span class="error"><c:out value="${form.message.email}"/></span></td></tr>
        <tr><td>Address</td><td><input type="text" name="address" value="<c:out value="${form.address}"/>"></td></tr>
        <tr><td>Postcode</td><td><input type="text" name="postcode" value="<c:out value="${form.postcode}"/>"></td></tr>
        <tr><td>City</td><td><input type="text" name="city" value="<c:out value="${form.city}"/>"></td></tr>
        <tr><td>State</td><td><input type="text" name="state" value="<c:out value="${form.state}"/>"></td></tr>
        <tr><td>Country</td><td><input type="text" name="country" value="<c:out value="${form.country}"/>"></td></tr>
        <tr><td>Telephone (office)</td><td><input type="text" name="telOffice" value="<c:out value="${form.telOffice}"/>"></td></tr>
        <tr><td>Telephone (home)</td><td><input type="text" name="telHome" value="<c:out value="${form.telHome}"/>"></td></tr>
        <tr><td>Mobile</td><td><input type="text" name="telMobile" value="<c:out value="${form.telMobile}"/>"></td></tr>
        <tr><td>Fax</td><td><input type="text" name="fax" value="<c:out value="${form.fax}"/>"></td></tr>
        <tr><td></td><td><input type="submit" name="action" value="Submit"></td></tr>
    </table>
</form>
</c:if>
