/*
 * Hooks click tracking into a view through its touch delegate. The platform hands each touch event
 * to onTouchEvent, which on a press swaps the view's click listener for a wrapper. The wrapper
 * runs the given extra listener, records the click under the id stored in the view's tag, and then
 * calls the listener that was set before. Every event is then passed to the delegate that was
 * installed earlier, so its behavior is kept.
 */
package image;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import com.alrotro.R;

/**
 * 类说明:
 *      Button点击事件统计,TouchDelegate由点击区域改造
 *      
 * 改造规则：
 * 1、	在没有设置TouchDelegate的情况下，第一次使用的时候设置，否则就按原来的来
 * 2、	如果已经设置过TouchDelegate了，但是不是ClickTouchDelegate，那就替换成ClickTouchDelegate并且将原用户设置的重新设置进来
 * 3、	如果已经设置过ClickTouchDelegate了，那就跳过设置了
 *
 *
 */
public class ClickTouchDelegate extends TouchDelegate {
    private final TouchDelegate delegate;
    private final View      view;
    private View.OnClickListener clickListener;
    /**
     * Instance a new click touch delegate for the given Button.
     */
    public ClickTouchDelegate(View view, TouchDelegate delegate,View.OnClickListener clickListener) {
        // The empty bounds rect leaves the base class's area handling unused, since onTouchEvent
        // is fully overridden.
        super(new Rect(), view);
        this.delegate = delegate;
        this.view = view;
        this.clickListener = clickListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Wrapping on each press picks up a listener set after this delegate was installed. An
        // existing wrapper is left alone, so listeners are not wrapped twice.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            View.OnClickListener oldListener = ListenerRegistry.getInstance().getOnClickListener(view);
            if(!(oldListener instanceof ClickListenerWrapper)) {
                ClickListenerWrapper wrapper = new ClickListenerWrapper();
                wrapper.setUserListener(oldListener);
                wrapper.setPerfListener(clickListener);
                view.setOnClickListener(wrapper);
            }
        }
        // With no earlier delegate, false lets the view handle the touch itself, so the click
        // still fires.
        return delegate != null? delegate.onTouchEvent(event) : false;
    }
    
    class ClickListenerWrapper implements View.OnClickListener {
    	
    	private View.OnClickListener perfListener;
    	
    	private View.OnClickListener userListener;
    	
    	public ClickListenerWrapper() {}
    	
    	public void setPerfListener(View.OnClickListener listener) {
    		this.perfListener = listener;
    	}
    	
    	public void setUserListener(View.OnClickListener listener) {
    		this.userListener = listener;
    	}
		@Override
		public void onClick(View v) {
            // The order is the extra listener first, then the tracking record, then the user's own
            // listener.
            if(perfListener != null) {
                perfListener.onClick(v);
            }

			String elementId = (String)view.getTag(R.id.doraemon_click_view_id);
            UserTrack.clickButton(elementId);
            if(userListener != null) {
            	userListener.onClick(v);
            }
		}
    	
    }
}
