/* Helpers of the widget templates. */
function moveOptions(fromName, toName) {
    var from = document.getElementById(fromName), to = document.getElementById(toName), moved = [];
    for (var i = 0; i < from.options.length; i++) {
        if (from.options[i].selected) {
            moved.push(from.options[i]);
        }
    }
    for (var j = 0; j < moved.length; j++) {
        to.appendChild(moved[j]);
    }
}
function addMember(formName, leftName, rightName) {
    moveOptions(leftName, rightName);
}
function removeMember(formName, leftName, rightName) {
    moveOptions(rightName, leftName);
}
function selectAll(name) {
    var select = document.getElementById(name);
    for (var i = 0; i < select.options.length; i++) {
        select.options[i].selected = true;
    }
}
function selectMembers(formName, leftName, rightName) {
    selectAll(leftName);
    selectAll(rightName);
    return true;
}
function moveOption(name, step) {
    var select = document.getElementById(name), i = select.selectedIndex, j = i + step;
    if (i < 0 || j < 0 || j >= select.options.length) {
        return;
    }
    var option = select.options[i];
    select.removeChild(option);
    select.insertBefore(option, select.options[j] || null);
    option.selected = true;
}
