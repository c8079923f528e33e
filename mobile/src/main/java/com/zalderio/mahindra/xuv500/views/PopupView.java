package com.zalderio.mahindra.xuv500.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A full-screen popup that shows a layout over the screen of the given anchor view. Creating it
 * shows it at once; a tap on its content or outside it closes it.
 */
public class PopupView {

    private final PopupWindow popupWindow;

    /**
     * Inflates the layout and shows it centred over the anchor's window.
     *
     * @param context   the context used to inflate the layout
     * @param layoutRes the layout to show
     * @param anchor    a view of the screen the popup covers
     * @param caption   a caption read out for the popup; empty for none
     * @param onDismiss told when the popup closes, or null
     */
    public PopupView(Context context, int layoutRes, View anchor, String caption,
                     PopupWindow.OnDismissListener onDismiss) {
        View content = LayoutInflater.from(context).inflate(layoutRes, null);
        if (!TextUtils.isEmpty(caption)) {
            content.setContentDescription(caption);
        }
        popupWindow = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setOnDismissListener(onDismiss);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        popupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }

    /**
     * Closes the popup.
     */
    public void dismiss() {
        popupWindow.dismiss();
    }
}
