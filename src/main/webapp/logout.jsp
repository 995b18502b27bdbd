<%@ taglib uri="kacang" prefix="c" %>
<c:lightWeightWidget name="logout" type="kacang.services.security.ui.Logout"/>
