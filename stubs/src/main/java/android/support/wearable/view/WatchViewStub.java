/*
 * Stand-in for android.support.wearable.view.WatchViewStub (Wearable Support Library,
 * com.google.android.support:wearable, not served by any registry): a FrameLayout that inflates,
 * into itself, the layout its rectLayout attribute names (roundLayout on a round screen, or when
 * it is the only one given), once it is attached to a window or first measured, and then tells its
 * OnLayoutInflatedListener. The app declares the attributes (declare-styleable WatchViewStub with
 * rectLayout and roundLayout, format reference); they are read here by name.
 */
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

/**
 * Inflates the rectangular or the round variant of a layout.
 */
public class WatchViewStub extends FrameLayout {

    /**
     * Told when the stub has inflated its layout.
     */
    public interface OnLayoutInflatedListener {
        /**
         * @param stub the stub, now holding the inflated views
         */
        void onLayoutInflated(WatchViewStub stub);
    }

    private int rectLayout;
    private int roundLayout;
    private boolean inflateNeeded = true;
    private OnLayoutInflatedListener listener;

    /**
     * @param context the context
     */
    public WatchViewStub(Context context) {
        this(context, null);
    }

    /**
     * @param context the context
     * @param attrs   the attributes, naming rectLayout and roundLayout
     */
    public WatchViewStub(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * @param context      the context
     * @param attrs        the attributes, naming rectLayout and roundLayout
     * @param defStyleAttr the default style attribute
     */
    public WatchViewStub(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                String name = attrs.getAttributeName(i);
                if ("rectLayout".equals(name)) {
                    rectLayout = attrs.getAttributeResourceValue(i, 0);
                } else if ("roundLayout".equals(name)) {
                    roundLayout = attrs.getAttributeResourceValue(i, 0);
                }
            }
        }
    }

    /**
     * @param listener told when the layout has been inflated
     */
    public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        inflateIfNeeded();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        inflateIfNeeded();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void inflateIfNeeded() {
        if (!inflateNeeded) {
            return;
        }
        inflateNeeded = false;
        boolean round = getResources().getConfiguration().isScreenRound();
        int layout = (round && roundLayout != 0) || rectLayout == 0 ? roundLayout : rectLayout;
        removeAllViews();
        if (layout != 0) {
            LayoutInflater.from(getContext()).inflate(layout, this, true);
        }
        if (listener != null) {
            listener.onLayoutInflated(this);
        }
    }
}
