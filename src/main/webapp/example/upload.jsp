<%@ page contentType="text/html;charset=UTF-8" import="java.net.URLEncoder, kacang.Application, kacang.runtime.upload.FormFile, kacang.runtime.upload.MultipartRequest, kacang.services.storage.StorageFile, kacang.services.storage.StorageService" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%
    // RuntimeFilter wraps a multipart post; its file is stored under /uploads, and StorageServlet serves it back
    if (request instanceof MultipartRequest) {
        FormFile file = ((MultipartRequest) request).getFile("file");
        if (file != null && file.getFileName().length() > 0) {
            StorageService storage = (StorageService) Application.getInstance().getService(StorageService.class);
            storage.store(new StorageFile("/uploads", file));
            pageContext.setAttribute("name", file.getFileName());
            pageContext.setAttribute("url", request.getContextPath() + "/storage/uploads/" + URLEncoder.encode(file.getFileName(), "UTF-8"));
        }
    }
%>
<html>
<head><title>Upload</title></head>
<body>
<h1>Upload a file</h1>
<form method="post" enctype="multipart/form-data" action="upload.jsp">
    <input type="file" name="file"> <input type="submit" value="Upload">
</form>
<c:if test="${name != null}"><p>Stored: <a id="stored" href="<c:out value="${url}"/>"><c:out value="${name}"/></a></p></c:if>
<p><a href="../index.jsp">Home</a></p>
</body>
</html>
