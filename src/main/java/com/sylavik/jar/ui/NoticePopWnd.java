/*
 * Builds and at once shows a wrap-sized popup centred over the given parent view, using layout_pop
 * as content and the popwnd drawable as background. The popup can be closed by its dismiss button,
 * by touching outside it, or by calling dismiss(). The popupWindow field is public, so callers can
 * also reach the window directly.
 */
package com.sylavik.jar.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.sylavik.HassApp;
import com.sylavik.jar.R;

public class NoticePopWnd
{
    public BasePopupWindow popupWindow;
    public NoticePopWnd(View parent, Context context, String title, String adImage)
    {
        popupWindow = new BasePopupWindow(context);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        View view = LayoutInflater.from(context).inflate(R.layout.layout_pop, null);

        popupWindow.setContentView(view);
        BitmapFactory.Options options = new BitmapFactory.Options();

        // Decoded through the application context, not the passed context.
        Bitmap bitmap = BitmapFactory.decodeResource(HassApp.getContext().getResources(), R.drawable.popwnd, options);
        BitmapDrawable bd = new BitmapDrawable(bitmap);
        popupWindow.setBackgroundDrawable(bd);

        // With a background drawable set, outside touches dismiss the popup; focusable lets it
        // take key input such as Back.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);

        // The listener is attached after showAtLocation, which works because view is the same
        // inflated instance set as content.
        Button btn_dismiss = view.findViewById(R.id.btn_dismiss);
        btn_dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
    }

    public void dismiss() {
        popupWindow.dismiss();
    }
}
