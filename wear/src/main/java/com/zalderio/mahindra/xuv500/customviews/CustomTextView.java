/*
 * Shows text in a font chosen by a styled attribute, and can show a toast built from a custom
 * layout. The constructors that take attributes read the font asset name and fetch it through a
 * static per-name cache backed by TypeFaceProvider. onDraw then applies the stored typeface.
 * toastMessage does not use the font logic and keeps at most one of this view's toasts on screen.
 */
package com.zalderio.mahindra.xuv500.customviews;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.utils.LogMessage;

import java.util.HashMap;

public class CustomTextView extends AppCompatTextView {
    /** Typeface. */
    private Typeface typeface;
    /** Static data member used to load and store fontface for dynamic font change. */
    private static HashMap<String, Typeface> fonts = new HashMap<String, Typeface>();

    /**
     * Built from code without attributes, so no font lookup happens and the typeface field stays
     * null.
     */
    public CustomTextView(Context context) {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getTypefaceFont(context, attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        getTypefaceFont(context, attrs);
    }

    @TargetApi(21)
    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        getTypefaceFont(context, attrs);
    }

    /**
     * Get typeface.
     */
    public static Typeface getTypeface(String assetName, Context context) {
        // This cache is shared by all instances. The first request for a name loads it through
        // TypeFaceProvider; later requests return the stored object. If loading throws, nothing is
        // stored.
        if (!fonts.containsKey(assetName)) {
            Typeface typefaces = TypeFaceProvider.getTypeFace(context, assetName);
            fonts.put(assetName, typefaces);
        }
        return fonts.get(assetName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The field is re-applied after the parent has drawn, on every draw pass.
        setTypeface(typeface);
    }

    private void getTypefaceFont(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);
        int indexCount = typedArray.getIndexCount();
        // getIndexCount and getIndex visit only the attributes actually supplied, so index 0 is
        // handled only when the layout sets it.
        for (int i = 0; i < indexCount; i++) {
            int attr = typedArray.getIndex(i);
            switch (attr) {
                case 0: {
                    restricted(context, typedArray, attr);
                    break;
                }
            }
        }
        // The TypedArray is recycled only after the loop, because it must not be read once
        // released.
        typedArray.recycle();
    }

    private void restricted(Context context, TypedArray typedArray, int attr) {
        // In a restricted context, construction fails with an exception instead of loading the
        // asset.
        if (context.isRestricted()) {
            throw new IllegalStateException("The " + getClass().getCanonicalName()
                    + ":required attribute cannot be used within a restricted context");
        }
        typeface = getTypeface(typedArray.getString(attr), context);
    }

    private Toast customToast = null;

    public void toastMessage(Context context, String message) {
        try {
            // The cast throws for any context that is not an Activity. That error, like an
            // inflation failure, is caught below and logged, and no toast is shown.
            Activity activity = (Activity) context;
            LayoutInflater inflater = activity.getLayoutInflater();
            View layout = inflater.inflate(R.layout.custom_toast, null);
            TextView text = layout.findViewById(R.id.custom_toast_message);
            text.setText(message);
            // The previous toast held by this view is cancelled first, so repeated calls show only
            // the newest message instead of queueing them.
            if (customToast != null)
                customToast.cancel();
            customToast = new Toast(context);
            customToast.setGravity(Gravity.CENTER, 0, 20);
            customToast.setDuration(Toast.LENGTH_LONG);
            customToast.setView(layout);
            customToast.show();
        } catch (Exception e) {
            LogMessage.e(e);
        }
    }
}
