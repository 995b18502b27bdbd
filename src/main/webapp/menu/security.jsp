<%@ page import="java.util.ArrayList, kacang.ui.menu.MenuItem" %><%
    ArrayList items = new ArrayList();
    items.add(new MenuItem("Log in", "/login.jsp"));
    items.add(new MenuItem("Profile", "/profile.jsp"));
    items.add(new MenuItem("Language", "/locale.jsp"));
    request.setAttribute("applicationMenu", items);
%>
