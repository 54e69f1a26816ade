/*
 * Builds a full-width popup strip of tappable menu cells laid out side by side. Each add() call
 * appends one cell, holding an optional icon above a title, with a 1dp spacer before every cell
 * except the first. Tapping a cell dismisses the popup and then passes that cell's item id to the
 * registered listener, if there is one. The menu key also dismisses the strip.
 */
package me.hada.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import me.hada.util.Util;

public class CustomMenu extends PopupWindow {
    private LinearLayout mLayout;
    private Context mContext;
    private CustomMenuItemSelectedListener mListener;
    
    public CustomMenu(Context context) {
        super(context);
        mContext = context;
        mLayout = new LinearLayout(context);
        mLayout.setOrientation(LinearLayout.HORIZONTAL);
        mLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        mLayout.setFocusableInTouchMode(true);
        // The listener sees both the down and the up of the menu key, so dismiss may run twice.
        // Returning false lets the event go on to other handlers.
        mLayout.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_MENU) {
                    dismiss();
                }
                return false;
            }
        });
        // A non-null background, even an empty bitmap drawable, lets the popup's own wrapper
        // handle back presses and touches outside.
        setBackgroundDrawable(new BitmapDrawable());
        setAnimationStyle(R.style.custom_menu_animation);
        setContentView(mLayout);
        setWidth(LayoutParams.FILL_PARENT);
        setHeight(LayoutParams.WRAP_CONTENT);
        setFocusable(true);
    }
    
    /**
     * An icon_id of 0 means no icon: the image view is hidden with GONE, so the title alone is
     * centred. Each cell is 50dp high with weight 1 and width 0, so n items split the width
     * equally.
     */
    public void add(final int item_id, String title, int icon_id) {
        LinearLayout menu_item = new LinearLayout(mContext);
        menu_item.setOrientation(LinearLayout.VERTICAL);
        menu_item.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ImageView image_icon = new ImageView(mContext);
        TextView text_title = new TextView(mContext);
        text_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, Util.spToPx(10, mContext));
        text_title.setTextColor(0xffffffff);
        if (icon_id == 0) {
            image_icon.setVisibility(View.GONE);
        } else {
            image_icon.setImageResource(icon_id);
        }
        text_title.setText(title);
        menu_item.addView(image_icon);
        menu_item.addView(text_title);
        
        // Spacers sit only between items: three add() calls give five children, item, spacer,
        // item, spacer, item. The spacer has no background, so it shows as a 1dp gap.
        if (mLayout.getChildCount() != 0) {
            View divider = new View(mContext);
            divider.setLayoutParams(new LayoutParams(Util.dpToPx(1, mContext), LayoutParams.FILL_PARENT));
            mLayout.addView(divider);
        }
        
        LinearLayout layout_menu_item = new LinearLayout(mContext);
        layout_menu_item.setOrientation(LinearLayout.VERTICAL);
        layout_menu_item.setLayoutParams(new LayoutParams(0, Util.dpToPx(50, mContext), 1));
        layout_menu_item.setBackgroundResource(R.drawable.btn_50_selector);
        layout_menu_item.setGravity(Gravity.CENTER);
        layout_menu_item.addView(menu_item);
        // The listener is read when the tap happens, so it may be set before or after add(). With
        // none set, a tap only dismisses the menu.
        layout_menu_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (mListener != null) {
                    mListener.onCustomMenuItemSelected(item_id);
                }
            }
        });
        mLayout.addView(layout_menu_item);
    }
    
    public void setCustomMenuItemSelectedListener(CustomMenuItemSelectedListener listener) {
        mListener = listener;
    }
    
    /**
     * Receives the item_id passed to add() for the cell that was tapped.
     */
    public interface CustomMenuItemSelectedListener {
        public void onCustomMenuItemSelected(int item_id);
    }
}
