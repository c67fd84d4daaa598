/*
 * Stand-in for the third-party MultiDirectionSlidingDrawer widget, which no registry serves: the
 * platform's SlidingDrawer with the widget's own listener types. Its layout gives android:handle
 * and android:content.
 */
package it.sephiroth.demo.slider.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SlidingDrawer;

public class MultiDirectionSlidingDrawer extends SlidingDrawer {

	public interface OnDrawerOpenListener {
		void onDrawerOpened();
	}

	public interface OnDrawerCloseListener {
		void onDrawerClosed();
	}

	public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnDrawerOpenListener(final OnDrawerOpenListener listener) {
		super.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			@Override
			public void onDrawerOpened() {
				listener.onDrawerOpened();
			}
		});
	}

	public void setOnDrawerCloseListener(final OnDrawerCloseListener listener) {
		super.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			@Override
			public void onDrawerClosed() {
				listener.onDrawerClosed();
			}
		});
	}
}
