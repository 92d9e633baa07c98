// Run in each page after it loads. Tells the app's "interception" bridge about form submits,
// XMLHttpRequest sends and link clicks; the page then goes on as it would without the script.
(function () {
    var bridge = window.interception;
    if (!bridge || window.__interceptionInstalled) {
        return;
    }
    window.__interceptionInstalled = true;

    // The form's fields as a JSON object of name -> value, the way a submit would send them.
    function formFields(form) {
        var fields = {};
        for (var i = 0; i < form.elements.length; i++) {
            var field = form.elements[i];
            var type = (field.type || '').toLowerCase();
            if (!field.name || field.disabled
                    || type === 'submit' || type === 'button' || type === 'reset' || type === 'file'
                    || ((type === 'checkbox' || type === 'radio') && !field.checked)) {
                continue;
            }
            fields[field.name] = field.value;
        }
        return JSON.stringify(fields);
    }

    function reportSubmit(form) {
        var action = form.getAttribute('action');
        action = action ? new URL(action, document.baseURI).href : document.location.href;
        var method = (form.getAttribute('method') || 'GET').toUpperCase();
        var enctype = form.getAttribute('enctype') || 'application/x-www-form-urlencoded';
        bridge.customSubmit(action, method, formFields(form), enctype);
    }

    // Submits by the user (button, enter key)...
    document.addEventListener('submit', function (event) {
        if (event.target && event.target.tagName === 'FORM') {
            reportSubmit(event.target);
        }
    }, true);

    // ...and by script, which fires no submit event.
    var formSubmit = HTMLFormElement.prototype.submit;
    HTMLFormElement.prototype.submit = function () {
        reportSubmit(this);
        return formSubmit.apply(this, arguments);
    };

    // XMLHttpRequest: the method given to open() is reported when the request is sent.
    var xhrOpen = XMLHttpRequest.prototype.open;
    XMLHttpRequest.prototype.open = function (method) {
        this.__interceptionMethod = method ? String(method).toUpperCase() : 'GET';
        return xhrOpen.apply(this, arguments);
    };
    var xhrSend = XMLHttpRequest.prototype.send;
    XMLHttpRequest.prototype.send = function () {
        bridge.customAjax(this.__interceptionMethod || 'GET');
        return xhrSend.apply(this, arguments);
    };

    // Link clicks: the absolute URL of the clicked link.
    document.addEventListener('click', function (event) {
        var node = event.target;
        while (node && node.tagName !== 'A') {
            node = node.parentNode;
        }
        if (node && node.href) {
            bridge.customLinkClick(String(node.href));
        }
    }, true);
})();
