package image;

import android.view.View;

import java.lang.reflect.Field;

/**
 * Reads the listeners a view holds; View keeps them in its hidden ListenerInfo.
 */
public class ListenerRegistry {
    private static final ListenerRegistry instance = new ListenerRegistry();

    public static ListenerRegistry getInstance() {
        return instance;
    }

    /**
     * Null when the view has none.
     */
    public View.OnClickListener getOnClickListener(View view) {
        try {
            Field infoField = View.class.getDeclaredField("mListenerInfo");
            infoField.setAccessible(true);
            Object info = infoField.get(view);
            if (info == null) {
                return null;
            }
            Field listenerField = info.getClass().getDeclaredField("mOnClickListener");
            listenerField.setAccessible(true);
            return (View.OnClickListener) listenerField.get(info);
        } catch (Exception e) {
            return null;
        }
    }
}
