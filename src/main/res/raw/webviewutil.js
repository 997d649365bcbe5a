// Finds the elements of the given html class and hands their text to jsCallback (see WebViewUtil.find).
function className(name) {
    var elements = document.getElementsByClassName(name);
    for (var i = 0; i < elements.length; i++) {
        jsCallback.onFound(elements[i].textContent);
    }
    jsCallback.onFinish();
}
