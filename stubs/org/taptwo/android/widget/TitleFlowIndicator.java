// Stand-in for the ViewFlow library's title line (org.taptwo.android.widget), which is not served:
// it shows the TitleProvider's title of the page that the ViewFlow shows.
package org.taptwo.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TitleFlowIndicator extends TextView {

    private TitleProvider titleProvider;

    public TitleFlowIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTitleProvider(TitleProvider provider) {
        titleProvider = provider;
    }

    void onSwitched(int position) {
        if (titleProvider != null) {
            setText(titleProvider.getTitle(position));
        }
    }
}
