// Stand-in for the ShowTipsView library's builder (net.frederico.showtipsview), which is not served:
// it sets up the overlay that ShowTipsView draws.
package net.frederico.showtipsview;

import android.app.Activity;
import android.view.View;

public class ShowTipsBuilder {

    private final ShowTipsView view;

    public ShowTipsBuilder(Activity activity) {
        view = new ShowTipsView(activity);
    }

    public ShowTipsBuilder setTarget(View target) {
        view.target = target;
        return this;
    }

    public ShowTipsBuilder setTitle(String title) {
        view.title.setText(title);
        return this;
    }

    public ShowTipsBuilder setDescription(String description) {
        view.description.setText(description);
        return this;
    }

    public ShowTipsBuilder setDelay(int delay) {
        view.delay = delay;
        return this;
    }

    public ShowTipsBuilder setTitleColor(int color) {
        view.title.setTextColor(color);
        return this;
    }

    public ShowTipsBuilder setBackgroundColor(int color) {
        view.setBackgroundColor(color);
        return this;
    }

    public ShowTipsBuilder setCircleColor(int color) {
        view.circlePaint.setColor(color);
        return this;
    }

    public ShowTipsBuilder setButtonText(String text) {
        view.button.setText(text);
        return this;
    }

    public ShowTipsView build() {
        return view;
    }
}
