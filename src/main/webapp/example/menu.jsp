<%@ page import="java.util.ArrayList, kacang.ui.menu.MenuItem" %><%
    ArrayList items = new ArrayList();
    items.add(new MenuItem("Example", "/example/index.jsp"));
    items.add(new MenuItem("Home", "/index.jsp"));
    request.setAttribute("moduleMenu", items);
%>
