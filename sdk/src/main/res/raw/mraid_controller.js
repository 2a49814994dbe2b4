// The global `mraid` of MRAID 2.0. Calls go to the SDK's bridge object inova_android_mraid, looked up at each
// call; the SDK sends events back through the notify* functions at the end.
var mraid = (function() {
	var listeners = {};

	// The bridge hands JSON over as text; an empty answer (nothing set yet) gives undefined.
	function parse(text) {
		return text ? JSON.parse(text) : undefined;
	}

	function notify(event, args) {
		var list = (listeners[event] || []).slice();
		for (var i = 0; i < list.length; i++) {
			list[i].apply(null, args);
		}
	}

	return {
		getVersion: function() { return inova_android_mraid.getVersion(); },
		getState: function() { return inova_android_mraid.getState(); },
		getPlacementType: function() { return inova_android_mraid.getPlacementType(); },
		isViewable: function() { return inova_android_mraid.isViewable(); },

		addEventListener: function(event, listener) {
			var list = listeners[event] || (listeners[event] = []);
			if (list.indexOf(listener) < 0) {
				list.push(listener);
			}
			inova_android_mraid.onAddEventListener();
		},
		// Without a listener every listener of the event goes.
		removeEventListener: function(event, listener) {
			var list = listeners[event];
			if (list && listener) {
				var i = list.indexOf(listener);
				if (i >= 0) {
					list.splice(i, 1);
				}
			} else {
				delete listeners[event];
			}
			inova_android_mraid.onRemoveEventListener();
		},

		open: function(url) { inova_android_mraid.open(url); },
		close: function() { inova_android_mraid.close(); },
		useCustomClose: function(value) { inova_android_mraid.useCustomClose(value); },
		expand: function(url) {
			if (url) {
				inova_android_mraid.expand(url);
			} else {
				inova_android_mraid.expand();
			}
		},
		resize: function() { inova_android_mraid.resize(); },

		getExpandProperties: function() { return parse(inova_android_mraid.getExpandProperties()); },
		setExpandProperties: function(properties) { inova_android_mraid.setExpandProperties(JSON.stringify(properties)); },
		getResizeProperties: function() { return parse(inova_android_mraid.getResizeProperties()); },
		setResizeProperties: function(properties) { inova_android_mraid.setResizeProperties(JSON.stringify(properties)); },
		getOrientationProperties: function() { return parse(inova_android_mraid.getOrientationProperties()); },
		setOrientationProperties: function(properties) { inova_android_mraid.setOrientationProperties(JSON.stringify(properties)); },

		getCurrentPosition: function() { return parse(inova_android_mraid.getCurrentPosition()); },
		getDefaultPosition: function() { return parse(inova_android_mraid.getDefaultPosition()); },
		getMaxSize: function() { return parse(inova_android_mraid.getMaxSize()); },
		getScreenSize: function() { return parse(inova_android_mraid.getScreenSize()); },

		supports: function(feature) { return inova_android_mraid.supports(feature); },
		storePicture: function(url) { inova_android_mraid.storePicture(url); },
		createCalendarEvent: function(parameters) { inova_android_mraid.createCalendarEvent(JSON.stringify(parameters)); },
		playVideo: function(url) { inova_android_mraid.playVideo(url); },

		// Called by the SDK.
		notifyReadyEventListeners: function() { notify("ready", []); },
		notifyErrorEventListeners: function(message, action) { notify("error", [message, action]); },
		notifyStateChangeEventListeners: function(state) { notify("stateChange", [state]); },
		notifyViewableChangeEventListeners: function(viewable) { notify("viewableChange", [viewable]); },
		notifySizeChangeEventListeners: function(width, height) { notify("sizeChange", [width, height]); }
	};
})();
