/*
 * Creates a dialog themed with R.style.CustomDialog whose whole content is the layout_progress_bar
 * layout.
 */
package com.dalnedex.prod.Utils;

import android.app.Dialog;
import android.content.Context;

import com.dalnedex.prod.R;

public class CustomProgressBar extends Dialog {

    public CustomProgressBar(Context context) {
        super(context, R.style.CustomDialog);
        setContentView(R.layout.layout_progress_bar);
    }
}
