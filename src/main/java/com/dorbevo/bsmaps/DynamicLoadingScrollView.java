/*
 * Notifies a listener to load more maps when scrolling brings the visible bottom within one screen
 * height of the content end. It fires on every scroll step in that zone, so the listener must
 * ignore repeat calls, as loadMaps does with its loading flag; setCanReact can silence it.
 */
package com.dorbevo.bsmaps;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.widget.NestedScrollView;

public class DynamicLoadingScrollView extends NestedScrollView {
    private int screenHeight;
    private boolean canReact = true;
    private LoadMapsListener onLoadMapsListener;

    public DynamicLoadingScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        screenHeight = context.getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l,  t, oldl, oldt);
        if (isNearBottom()) {
            AppLog.log("max scroll is near; canReact: " + canReact);
            // Listener errors are logged and not passed up into the scroll handling.
            try {
                if (canReact && onLoadMapsListener != null)
                    onLoadMapsListener.onLoadMaps();
            } catch (Exception e) {
                AppLog.log("onLoad call failed");
                AppLog.logException(e);
            }
        }
    }

    private boolean isNearBottom() {
        int maxScroll = computeVerticalScrollRange();
        int currentScroll = computeVerticalScrollOffset() + computeVerticalScrollExtent();
        // For range 5000, screen height 1920, offset 2000 and extent 1200: 3200 >= 3080, so this
        // returns true.
        return (currentScroll >= maxScroll - screenHeight);
    }

    public void setCanReact(boolean canReact) {
        this.canReact = canReact;
    }

    public void setOnLoadMapsListener(LoadMapsListener onLoadMapsListener) {
        this.onLoadMapsListener = onLoadMapsListener;
    }
}
