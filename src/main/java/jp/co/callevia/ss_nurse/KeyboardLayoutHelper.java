/*
 * Watches layout passes of the activity's first content child and resizes it when the window's
 * visible height changes. The child is set to the visible height while the keyboard is judged
 * shown, or to the full root height otherwise. The listener is called only when the keyboard is
 * shown. The last handled height is kept between passes, so a pass with an unchanged height does
 * nothing.
 */
package jp.co.callevia.ss_nurse;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Resizes the content view while the software keyboard is shown.
 */
/*friend*/ final class KeyboardLayoutHelper {

    public interface OnKeyboardListener {

        void onKeyboardChanged();
    }

    FrameLayout.LayoutParams contentLayoutParams;
    View contentView;
    /**
     * Starts at 0, so the first layout pass with a nonzero visible height always runs the resize
     * branch.
     */
    int lastVisibleHeight;

    OnKeyboardListener listener;

    KeyboardLayoutHelper(final Activity activity, final OnKeyboardListener listener) {

        FrameLayout content = activity.findViewById(android.R.id.content);
        contentView = content.getChildAt(0);

        ViewTreeObserver.OnGlobalLayoutListener globalListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                Rect r = new Rect();
                contentView.getWindowVisibleDisplayFrame(r);

                int visibleHeight = r.bottom - r.top;
                if (visibleHeight != lastVisibleHeight) {
                    int usableHeightSansKeyboard = contentView.getRootView().getHeight();
                    int heightDifference = usableHeightSansKeyboard - visibleHeight;

                    boolean keyboardShown;

                    // The keyboard counts as shown when more than a quarter of the root height is
                    // hidden. For example, with root 1920 and visible 1100 the difference is 820,
                    // which is more than 480, so the height becomes 1100 and the listener fires.
                    if (heightDifference > (usableHeightSansKeyboard / 4)) {
                        contentLayoutParams.height = usableHeightSansKeyboard - heightDifference;
                        keyboardShown = true;
                    } else {
                        contentLayoutParams.height = usableHeightSansKeyboard;
                        keyboardShown = false;
                    }
                    contentView.requestLayout();
                    lastVisibleHeight = visibleHeight;

                    if (keyboardShown) {
                        listener.onKeyboardChanged();
                    }
                }
            }
        };
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(globalListener);
        // The callback reads this field only on a later layout pass, so assigning it after the
        // listener is registered still gives it the params.
        contentLayoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        this.listener = listener;
    }
}
