package image;

import android.os.Build;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.alrotro.R;

/**
 * Click statistics from API 14: every performClick of a view goes through its
 * AccessibilityDelegate, which counts the click without touching the view's OnClickListener.
 */
class ClickSupport {

    /**
     * False when the view has an AccessibilityDelegate of its own, which is left in place.
     */
    static boolean tryAddPerfListener(View view, View.OnClickListener perfListener) {
        View.AccessibilityDelegate current = Build.VERSION.SDK_INT >= 29 ? view.getAccessibilityDelegate() : null;
        if (current instanceof ClickDelegate) {
            return true;
        }
        if (current != null) {
            return false;
        }
        view.setAccessibilityDelegate(new ClickDelegate(perfListener));
        return true;
    }

    static class ClickDelegate extends View.AccessibilityDelegate {
        private final View.OnClickListener perfListener;

        ClickDelegate(View.OnClickListener perfListener) {
            this.perfListener = perfListener;
        }

        @Override
        public void sendAccessibilityEvent(View host, int eventType) {
            if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                if (perfListener != null) {
                    perfListener.onClick(host);
                }
                UserTrack.clickButton((String) host.getTag(R.id.doraemon_click_view_id));
            }
            super.sendAccessibilityEvent(host, eventType);
        }
    }
}
