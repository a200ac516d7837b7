// Stand-in for the ViewFlow library's title source (org.taptwo.android.widget), which is not served.
package org.taptwo.android.widget;

public interface TitleProvider {

    String getTitle(int position);
}
