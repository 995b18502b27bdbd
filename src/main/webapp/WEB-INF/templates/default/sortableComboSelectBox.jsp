<jsp:include page="comboSelectBox.jsp"/>
