// Stand-in for the ShowTipsView library's callback (net.frederico.showtipsview), which is not served.
package net.frederico.showtipsview;

public interface ShowTipsViewInterface {

    void gotItClicked();
}
