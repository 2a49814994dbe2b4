package com.garrotor.advert.internal.browser;

public abstract class OpenActions {

    /**
     * May be null; dismiss() checks before calling it.
     */
    protected OpenCallback listener;

    /**
     * Callback informed when an open action is done
     */
    public interface OpenCallback {

        void onDismissed();
    }

    /**
     * @param initializer - callback informed on dismissal, may be null
     */
    public OpenActions(OpenCallback initializer)  {
        listener = initializer;
    }

    /**
     *
     * @param target the URL, or deep link, or mailto, etc. for the Intent call
     * @return true if the case was handled here
     */
    public abstract boolean openInBrowser(String target);

    /**
     * Inform the listener, if any, that this open action is done
     */
    protected void dismiss() {
        // With no listener, dismiss() does nothing.
        if(listener != null) {
            listener.onDismissed();
        }
    }

}
