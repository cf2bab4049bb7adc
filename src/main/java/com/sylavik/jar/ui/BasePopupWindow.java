package com.sylavik.jar.ui;

import android.content.Context;
import android.widget.PopupWindow;

/**
 * Base of the library's popup windows.
 */
public class BasePopupWindow extends PopupWindow {
    public BasePopupWindow(Context context) {
        super(context);
    }
}
