<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="jstl" %>
<html>
<head><title>Kacang</title></head>
<body>
<h1>Kacang</h1>
<p>Logged in as <b id="user"><jstl:out value="${wm.user.name}"/></b> (<jstl:out value="${wm.user.username}"/>).</p>
<ul>
    <jstl:choose>
        <jstl:when test="${wm.user.id == 'anonymous'}">
            <li><a href="login.jsp">Log in</a></li>
            <li><a href="signup.jsp">Sign up</a></li>
            <li><a href="forgetPassword.jsp">Forgotten password</a></li>
        </jstl:when>
        <jstl:otherwise>
            <li><a href="profile.jsp">Profile</a></li>
            <li><a href="logout.jsp">Log out</a></li>
            <li>Administration: <a href="security/groups.jsp">Groups</a>, <a href="security/users.jsp">Users</a>,
                <a href="security/log.jsp">Activity log</a>, <a href="security/jobs.jsp">Scheduled jobs</a></li>
        </jstl:otherwise>
    </jstl:choose>
</ul>
</body>
</html>
