// Stand-in for the ViewFlow library's pager (org.taptwo.android.widget), which is not served: it
// shows one view of its adapter at a time and moves to the next or previous one on a swipe.
package org.taptwo.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.FrameLayout;

public class ViewFlow extends FrameLayout {

    private final int touchSlop;
    private Adapter adapter;
    private TitleFlowIndicator indicator;
    private int position;
    private float downX;

    public ViewFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        setSelection(0);
    }

    public void setFlowIndicator(TitleFlowIndicator indicator) {
        this.indicator = indicator;
        indicator.onSwitched(position);
    }

    public int getSelectedItemPosition() {
        return position;
    }

    public void setSelection(int position) {
        this.position = position;
        removeAllViews();
        addView(adapter.getView(position, null, this));
        if (indicator != null) {
            indicator.onSwitched(position);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        }
        return event.getAction() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - downX) > touchSlop;
    }

    /**
     * The page changes at once when the finger lifts, judged only by distance, with no slide and
     * no fling speed; ViewFlow scrolls between pages and also switches on a fast fling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            float distance = event.getX() - downX;
            if (distance < -touchSlop && position < adapter.getCount() - 1) {
                setSelection(position + 1);
            } else if (distance > touchSlop && position > 0) {
                setSelection(position - 1);
            }
        }
        return true;
    }
}
