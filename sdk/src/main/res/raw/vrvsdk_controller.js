// The SDK's own creative bridge: window.vrvsdk forwards each call to the Java object
// registered as inova_android_vrvsdk and keeps the callbacks the Java side answers.
(function() {
    var bridge = window.inova_android_vrvsdk;
    var callbacks = {};
    var nextId = 0;
    var listeners = { deviceAttributes: [], visibilityChange: [], scrollData: [] };

    function keep(callback) {
        if (typeof callback !== 'function') {
            return '';
        }
        var id = 'cb' + (nextId++);
        callbacks[id] = callback;
        return id;
    }

    function parse(json) {
        try { return JSON.parse(json); } catch (e) { return json; }
    }

    function run(list, json) {
        var data = parse(json);
        for (var i = 0; i < list.length; i++) {
            list[i](data);
        }
    }

    window.vrvsdk = {
        share: function(subject, description, text, title, chooserTitle) {
            bridge.share(subject, description, text, title, chooserTitle);
        },
        canOpen: function(url, callback) { bridge.canOpen(url, keep(callback)); },
        scheduleLocalNotification: function(subject, body, callback) {
            bridge.scheduleLocalNotification(subject, body, keep(callback));
        },
        setWindowTransparent: function(callback) { bridge.setWindowTransparent(keep(callback)); },
        getMediaPlaybackRequiresUserAction: function(callback) {
            bridge.getMediaPlaybackRequiresUserAction(keep(callback));
        },
        setTouchIgnoreZones: function(zones, callback) {
            bridge.setTouchIgnoreZones(typeof zones === 'string' ? zones : JSON.stringify(zones), keep(callback));
        },
        getDeviceAttributes: function(callback) { bridge.getDeviceAttributes(keep(callback)); },
        isVisible: function() { return bridge.isVisible(); },
        getDefaultVisibility: function() { return bridge.getDefaultVisibility(); },
        addDeviceAttributesListener: function(listener, frequency) {
            listeners.deviceAttributes.push(listener);
            bridge.subscribeDeviceAttributesListener(String(frequency || ''));
        },
        removeDeviceAttributesListener: function(frequency) {
            listeners.deviceAttributes = [];
            bridge.unsubscribeDeviceAttributesListener(String(frequency || ''));
        },
        addVisibilityChangeListener: function(listener, frequency) {
            listeners.visibilityChange.push(listener);
            bridge.subscribeVisibilityChangeListener(String(frequency || ''));
        },
        removeVisibilityChangeListener: function(frequency) {
            listeners.visibilityChange = [];
            bridge.unsubscribeVisibilityChangeListener(String(frequency || ''));
        },
        addScrollDataListener: function(listener, frequency) {
            listeners.scrollData.push(listener);
            bridge.subscribeScrollDataListener(String(frequency || ''));
        },
        removeScrollDataListener: function(frequency) {
            listeners.scrollData = [];
            bridge.unsubscribeScrollDataListener(String(frequency || ''));
        },
        userLocation: function(frequency) { bridge.userLocation(String(frequency || '')); },
        sendScrollDataEvent: function(data) {
            bridge.sendScrollDataEvent(typeof data === 'string' ? data : JSON.stringify(data));
        },
        getStyling: function(callback) { bridge.getStyling(keep(callback)); },
        registerCreative: function(adInfo, callback) {
            bridge.registerCreative(typeof adInfo === 'string' ? adInfo : JSON.stringify(adInfo), keep(callback));
        },
        requestNewBounds: function(availableWidth, availableHeight, callback) {
            bridge.requestNewBounds(String(availableWidth), String(availableHeight), keep(callback));
        },

        // Called by the Java side.
        executeStandardCallback: function(json, callbackId) {
            var callback = callbacks[callbackId];
            if (callback) {
                delete callbacks[callbackId];
                callback(parse(json));
            }
        },
        executeRequestNewBoundsCallback: function(success, message, bounds, callbackId) {
            var callback = callbacks[callbackId];
            if (callback) {
                delete callbacks[callbackId];
                callback(success, message, parse(bounds));
            }
        },
        executeDeviceAttributesListeners: function(json) { run(listeners.deviceAttributes, json); },
        executeVisibilityChangeListeners: function(json) { run(listeners.visibilityChange, json); },
        executeScrollEventListeners: function(json) { run(listeners.scrollData, json); }
    };
})();
