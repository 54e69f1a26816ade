/*
 * Shows a centred popup dialog made of an optional custom view and up to two buttons, separated by
 * thin white divider lines. setView, setPositiveButton and setNegativeButton only store views.
 * show() then builds the vertical layout in a fixed order: divider, custom view, divider, button
 * row, divider. The popup is then shown focusable so that RootLayout receives key events and
 * closes the dialog on back. Configure the dialog before show(). Each show() call appends the
 * views again, and re-adding a view that already has a parent throws IllegalStateException.
 */
package me.hada.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;

import me.hada.util.LogEx;
import me.hada.util.Util;

public class CustomDialog extends PopupWindow {
    private RootLayout mLayout;
    private Context mContext;
    private View mCustomView = null;
    private Button mBtnPositive = null;
    private Button mBtnNegative = null;
    
    public CustomDialog(Context context) {
        super(context);
        mContext = context;
        mLayout = new RootLayout(context);
        mLayout.setOrientation(LinearLayout.VERTICAL);
        mLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        // No background is set, so dismissing on the back key is left to RootLayout's own
        // dispatchKeyEvent.
        setBackgroundDrawable(null);
        setAnimationStyle(R.style.custom_menu_animation);
        setContentView(mLayout);
        setWidth(LayoutParams.FILL_PARENT);
        setHeight(LayoutParams.WRAP_CONTENT);
    }
    
    /**
     * A null view simply leaves the area between the first two dividers empty.
     */
    public void setView(View view) {
        mCustomView = view;
    }
    
    /**
     * Replaces any earlier positive button. Width 0 with weight 1 makes both buttons share the
     * 45dp row equally. The dialog is dismissed before the caller's listener runs, and a null
     * listener throws on click.
     */
    public void setPositiveButton(CharSequence title, final View.OnClickListener listener) {
        mBtnPositive = new Button(mContext);
        mBtnPositive.setLayoutParams(new LayoutParams(0, LayoutParams.FILL_PARENT, 1));
        mBtnPositive.setBackgroundResource(R.drawable.btn_70_selector);
        mBtnPositive.setText(title);
        mBtnPositive.setTextSize(TypedValue.COMPLEX_UNIT_PX, Util.spToPx(10, mContext));
        mBtnPositive.setTextColor(0xffffffff);
        mBtnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onClick(v);
            }
        });
    }
    
    /**
     * Built like the positive button. In the row it is always placed after the positive one, to
     * its right.
     */
    public void setNegativeButton(CharSequence title, final View.OnClickListener listener) {
        mBtnNegative = new Button(mContext);
        mBtnNegative.setLayoutParams(new LayoutParams(0, LayoutParams.FILL_PARENT, 1));
        mBtnNegative.setBackgroundResource(R.drawable.btn_70_selector);
        mBtnNegative.setText(title);
        mBtnNegative.setTextSize(TypedValue.COMPLEX_UNIT_PX, Util.spToPx(10, mContext));
        mBtnNegative.setTextColor(0xffffffff);
        mBtnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onClick(v);
            }
        });
    }
    
    private class RootLayout extends LinearLayout {
        public RootLayout(Context context) {
            super(context);
        }
        
        // A full press of the back key dismisses the dialog; everything else goes to the default handling.
        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            boolean result = true;
            try {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    KeyEvent.DispatcherState state = getKeyDispatcherState();
                    // Only the first ACTION_DOWN (repeat count 0) starts tracking, so the matching
                    // ACTION_UP dismisses once. Auto-repeated downs fall through to the default
                    // handling. If the dispatcher state is null, startTracking throws; the catch
                    // below logs it and the event still reaches super.
                    if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                        state.startTracking(event, this);
                        return result;
                    } else if (event.getAction() == KeyEvent.ACTION_UP && (state == null || state.isTracking(event)) && !event.isCanceled()) {
                        dismiss();
                        return result;
                    }
                }
            } catch (Exception e) {
                // Errors are only logged, and the event then goes on to the default handling
                // below.
                LogEx.e(e.toString());
            }
            result = super.dispatchKeyEvent(event);
            return result;
        }
    }
    
    /**
     * A 1dp line across the full width, used above, between and below the sections.
     */
    protected View createHorizontalDivider() {
    	View divider = new View(mContext);
    	divider.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, Util.dpToPx(1, mContext)));
    	divider.setBackgroundResource(R.color.white_50);
    	return divider;
    }
    /**
     * A 1dp line the full height of the button row, placed between the two buttons.
     */
    protected View createVerticalDivider() {
    	View divider = new View(mContext);
    	divider.setLayoutParams(new LayoutParams(Util.dpToPx(1, mContext), LayoutParams.FILL_PARENT));
    	divider.setBackgroundResource(R.color.white_50);
    	return divider;
    }
    
    /**
     * Examples: positive only gives the row [positive]; both give [positive, divider, negative];
     * neither leaves out the row and its bottom divider, so only two dividers remain.
     */
    public void show(View parent) {
    	mLayout.addView(createHorizontalDivider());
        if (mCustomView != null) {
            mLayout.addView(mCustomView);
        }
    	mLayout.addView(createHorizontalDivider());

        LinearLayout btn_layout = new LinearLayout(mContext);
        btn_layout.setOrientation(LinearLayout.HORIZONTAL);
        btn_layout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, Util.dpToPx(45, mContext)));
        if (mBtnPositive != null) {
            btn_layout.addView(mBtnPositive);
        }
        if (mBtnNegative != null) {
        	// A vertical divider is added only when the positive button is already in the row.
        	if (btn_layout.getChildCount() > 0) {
        		btn_layout.addView(createVerticalDivider());
        	}
            btn_layout.addView(mBtnNegative);
        }
        if (btn_layout.getChildCount() > 0) {
        	mLayout.addView(btn_layout);
        	mLayout.addView(createHorizontalDivider());
        }
        
        // Focusability must be set before showAtLocation to take effect. Without it, RootLayout
        // would not get the back key.
        setFocusable(true);
        showAtLocation(parent, Gravity.CENTER, 0, 0);           
    }
}
