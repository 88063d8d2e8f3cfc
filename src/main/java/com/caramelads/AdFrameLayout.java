/*
 * A FrameLayout subtype that adds no behaviour of its own.
 */
package com.caramelads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdFrameLayout extends FrameLayout {
    public AdFrameLayout(Context context) {
        super(context);
    }
}
