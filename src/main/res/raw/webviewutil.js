function className(name) {
    var elements = document.getElementsByClassName(name);
    for (var i = 0; i < elements.length; i++) {
        jsCallback.onFound(elements[i].className);
    }
    jsCallback.onFinish();
}
