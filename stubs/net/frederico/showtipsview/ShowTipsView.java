// Stand-in for the ShowTipsView library's overlay (net.frederico.showtipsview), which is not served:
// over the whole activity, a circle round the target, a title, a description and a button that
// calls the callback's gotItClicked.
package net.frederico.showtipsview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ShowTipsView extends LinearLayout {

    final TextView title;
    final TextView description;
    final Button button;
    final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    View target;
    int delay;

    private ShowTipsViewInterface callback;

    ShowTipsView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setWillNotDraw(false);
        title = new TextView(context);
        description = new TextView(context);
        description.setTextColor(Color.WHITE);
        button = new Button(context);
        addView(title);
        addView(description);
        addView(button);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.gotItClicked();
                }
                // Only redraws: the overlay stays in the decor view after the button is pressed,
                // unlike the ShowTipsView library, which removes it on that click.
                invalidate();
            }
        });
    }

    public void setCallback(ShowTipsViewInterface callback) {
        this.callback = callback;
    }

    public void show(final Activity activity) {
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.postDelayed(new Runnable() {
            @Override
            public void run() {
                decor.addView(ShowTipsView.this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }, delay);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (target != null) {
            int[] here = new int[2];
            int[] there = new int[2];
            getLocationInWindow(here);
            target.getLocationInWindow(there);
            canvas.drawCircle(there[0] - here[0] + target.getWidth() / 2f, there[1] - here[1] + target.getHeight() / 2f,
                    Math.max(target.getWidth(), target.getHeight()), circlePaint);
        }
    }
}
