/*
 * Forwards view operations to one implementation chosen by SDK level when the class loads, so
 * every forwarded call goes to the same object. The overlay and window id are instead wrapped in a
 * new object on each call. Two Property objects let animators read and write a view's transition
 * alpha and clip bounds.
 */
package transition;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.util.Property;
import android.view.View;

import androidx.core.view.ViewCompat;

class ViewUtils {

    /**
     * Set once in the static block and never null after the class loads.
     */
    private static f0_2 impl;

    static final Property<View, Rect> clipBounds;

    static final Property<View, Float> translationAlpha;

    static void suppressLayout(View view) {
        impl.a(view);
    }

    static y_2 getOverlay(View view) {
        return new x_2(view);
    }

    static float getTransitionAlpha(View view) {
        return impl.c(view);
    }

    static i0_2 getWindowId(View view) {
        return new h0_2(view);
    }

    static void saveNonTransitionAlpha(View view) {
        impl.d(view);
    }

    static void setLeftTopRightBottom(View view, int left, int top, int right, int bottom) {
        impl.e(view, left, top, right, bottom);
    }

    static void setTransitionAlpha(View view, float alpha) {
        impl.f(view, alpha);
    }

    static void setTransitionVisibility(View view, int visibility) {
        impl.g(view, visibility);
    }

    static void setAnimationMatrix(View view, Matrix matrix) {
        impl.h(view, matrix);
    }

    static {
        // Checked from the highest level down so each range gets exactly one implementation: 29
        // and up, 23 to 28, 22, 21, and below 21.
        final int version = Build.VERSION.SDK_INT;
        if (version >= 29) {
            impl = new e0_2();
        } else if (version >= 23) {
            impl = new d0_2();
        } else if (version >= 22) {
            impl = new c0_2();
        } else if (version >= 21) {
            impl = new b0_2();
        } else {
            impl = new a0_2();
        }

        // Reads and writes go through the same forwarding methods as direct calls, so animating
        // this property uses the chosen implementation.
        translationAlpha = new Property<View, Float>(Float.class, "translationAlpha") {
            @Override
            public Float get(View view) {
                return ViewUtils.getTransitionAlpha(view);
            }

            @Override
            public void set(View view, Float alpha) {
                ViewUtils.setTransitionAlpha(view, alpha);
            }
        };

        // Delegates to ViewCompat rather than to the chosen implementation.
        clipBounds = new Property<View, Rect>(Rect.class, "clipBounds") {
            @Override
            public Rect get(View view) {
                return ViewCompat.getClipBounds(view);
            }

            @Override
            public void set(View view, Rect clipBounds) {
                ViewCompat.setClipBounds(view, clipBounds);
            }
        };
    }

    static void transformMatrixToLocal(View view, Matrix matrix) {
        impl.i(view, matrix);
    }
}
