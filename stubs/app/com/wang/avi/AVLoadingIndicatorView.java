// Stand-in for com.wang.avi.AVLoadingIndicatorView (library not served here): a plain View where
// the layouts place a loading indicator.
package com.wang.avi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AVLoadingIndicatorView extends View {

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
