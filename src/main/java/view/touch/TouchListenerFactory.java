/*
 * Builds touch listeners that log a mapped event when a touch on a host view ends, then pass the
 * touch to the listener the host had when the wrapper was built. create returns null when
 * CrashGuard has disabled this class or construction throws, so callers must handle a null
 * listener. Views are held weakly, so the listener does not keep them alive and stops logging once
 * either one is collected.
 */
package view.touch;

import android.view.MotionEvent;
import android.view.View;

import crash.CrashGuard;

import gatekeeper.EventMapping;
import gatekeeper.ViewHelper;

import java.lang.ref.WeakReference;

public final class TouchListenerFactory {
// ------------------------------ FIELDS ------------------------------

    public static final TouchListenerFactory instance = new TouchListenerFactory();

    private TouchListenerFactory() {
    }

// -------------------------- STATIC METHODS --------------------------

    public static final MappedTouchListener create(EventMapping mapping, View rootView, View hostView) {
        if (CrashGuard.isDisabled(TouchListenerFactory.class)) {
            return null;
        }
        try {
            return new MappedTouchListener(mapping, rootView, hostView);
        } catch (Throwable t) {
            // Any Throwable from construction, including errors, is reported to CrashGuard instead
            // of propagating.
            CrashGuard.handleThrowable(t, TouchListenerFactory.class);
            return null;
        }
    }

// -------------------------- INNER CLASSES --------------------------

    public static final class MappedTouchListener implements View.OnTouchListener {
        /**
         * Weak references let both views be collected while this listener is still attached.
         */
        private final WeakReference<View> rootRef;
        private final WeakReference<View> hostRef;
        private final EventMapping mapping;
        private final View.OnTouchListener originalListener;

        private boolean enabled;

        public MappedTouchListener(EventMapping mapping, View rootView, View hostView) {
            this.mapping = mapping;
            hostRef = new WeakReference<>(hostView);
            rootRef = new WeakReference<>(rootView);
            // Read once here, so later changes to the host's listeners are not seen by this
            // wrapper.
            originalListener = ViewHelper.getOriginalListener(hostView);
            enabled = true;
        }

// ------------------------ INTERFACE METHODS ------------------------

// --------------------- Interface OnTouchListener ---------------------

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            View rootView = rootRef.get();
            View hostView = hostRef.get();

            if (null != rootView && null != hostView) {
                // Only ACTION_UP logs, so one tap is logged once rather than for every move event.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    EventLogger.logEvent(mapping, rootView, hostView);
                }
            }
            // Forwarding happens even after the views are collected; the original's result decides
            // whether the touch is consumed, and false leaves it to other handlers.
            if (null != originalListener && originalListener.onTouch(view, motionEvent)) {
                return true;
            }

            return false;
        }

// -------------------------- OTHER METHODS --------------------------

        public final boolean getEnabled() { return enabled; }
    }
}
