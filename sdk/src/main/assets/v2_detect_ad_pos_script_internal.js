// The article page's side of the inline ad: finds the ad slot the SDK inserted, reports where it is
// and resizes it. The SDK calls the functions below; they answer through MiddleAdAndroidBridge
// (onImageSizeKnown(rect), onAnimationTick(width, height), onAnimationEnd(), onResized()).
var vrvInlineCanShowAd = false;

function vrvInlineSlot() {
    return document.getElementById('vrv_inline_ad_slot');
}

// Called from the body's onLoad: the slot starts collapsed; its place is reported when asked to.
function bodyOnLoad(reportOffset) {
    var slot = vrvInlineSlot();
    if (!slot) {
        return;
    }
    slot.style.height = '0px';
    if (reportOffset) {
        getInlineFragmentOffset();
    }
}

// Reports the slot's rectangle in page coordinates (CSS pixels).
function getInlineFragmentOffset() {
    var slot = vrvInlineSlot();
    if (!slot) {
        return;
    }
    var rect = slot.getBoundingClientRect();
    var x = window.pageXOffset || document.documentElement.scrollLeft || 0;
    var y = window.pageYOffset || document.documentElement.scrollTop || 0;
    MiddleAdAndroidBridge.onImageSizeKnown(JSON.stringify({
        top: Math.round(rect.top + y),
        bottom: Math.round(rect.bottom + y),
        left: Math.round(rect.left + x),
        right: Math.round(rect.right + x)
    }));
}

function setCanShowAd() {
    vrvInlineCanShowAd = true;
}

// Opens the slot to the ad's size (the bounds JSON, or 300x250 when undefined), stepwise when
// animated, then reports the new place.
function setMiddleAdLoadedSize(boundsJson, animated) {
    var slot = vrvInlineSlot();
    if (!slot || !vrvInlineCanShowAd) {
        return;
    }
    var bounds = boundsJson ? JSON.parse(boundsJson) : { width: 300, height: 250 };
    var finish = function () {
        slot.style.width = bounds.width + 'px';
        slot.style.height = bounds.height + 'px';
        MiddleAdAndroidBridge.onAnimationEnd();
        MiddleAdAndroidBridge.onResized();
        getInlineFragmentOffset();
    };
    if (!animated) {
        finish();
        return;
    }
    var steps = 10, step = 0;
    var startHeight = slot.offsetHeight;
    var timer = setInterval(function () {
        step++;
        if (step >= steps) {
            clearInterval(timer);
            finish();
            return;
        }
        var height = Math.round(startHeight + (bounds.height - startHeight) * step / steps);
        slot.style.width = bounds.width + 'px';
        slot.style.height = height + 'px';
        MiddleAdAndroidBridge.onAnimationTick(bounds.width, height);
    }, 30);
}

// Collapses the slot before a new ad is requested.
function resetForNewAd() {
    var slot = vrvInlineSlot();
    vrvInlineCanShowAd = false;
    if (slot) {
        slot.style.height = '0px';
    }
}
