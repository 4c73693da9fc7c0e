/*
 * Shows toast-like messages as separate overlay windows added through the WindowManager, with a
 * notification style and an error style. Each call to toast() builds a box with the next number
 * from a static counter, shows it, adds it to a static list and posts a delayed message whose what
 * field is that number. When the message arrives, the static handler finds the box with that
 * number, removes its window and drops it from the list. The list, the counter and the handler are
 * shared by all boxes, and the handler runs on the looper of the thread that loads the class.
 */
package fr.drasaria.beamy.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.drasaria.beamy.R;

import java.util.ArrayList;

public class StatusBox {

    public static final int STYLE_NOTIFICATION = 0;
    public static final int STYLE_ERROR        = 1;

    public static final int LENGTH_FLASH  = 1500;
    public static final int LENGTH_SHORT  = 2500;
    public static final int LENGTH_LONG   = 4500;

    private final WindowManager.LayoutParams mParams = new WindowManager.LayoutParams();

    private WindowManager   mWindowManager;
    private LinearLayout    mLayout;
    private Context         mContext;
    private int             mBoxNumber;
    /**
     * Incremented on each toast, so each box gets its own number to match its removal message.
     */
    private static int      mGlobalNumber = 0;

    /**
     * Created lazily in toast(); the handler reads it only for messages that toast() posts after
     * creating it.
     */
    private static ArrayList<StatusBox> mBoxes;
    private static Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            StatusBox toRemove = null;
            // Numbers are unique, so at most one box matches; the loop keeps the last match.
            for (StatusBox messageBox : mBoxes) {
                if (messageBox.getNumber() == msg.what) {
                    toRemove = messageBox;
                }
            }
            // No match means the box was already removed, so nothing happens.
            if (toRemove != null) {
                toRemove.hide();
                mBoxes.remove(toRemove);
            }
            super.handleMessage(msg);
        }
    };

    public StatusBox(Context context, String text, int number, int style) {
        mContext   = context;
        mBoxNumber = number;
        mWindowManager = (WindowManager) mContext.getSystemService(android.content.Context.WINDOW_SERVICE);

        mLayout = new LinearLayout(mContext);
        // The 70-pixel bottom padding lifts the message box off the bottom edge of the screen.
        mLayout.setPadding(20, 0, 20, 70);

        int colorBorder = 0;
        int colorBg     = 0;
        int colorText   = 0;

        // Only the two STYLE constants are mapped; any other value leaves all three color ids at
        // 0.
        switch (style) {
            case STYLE_NOTIFICATION:
                colorBorder = R.color.statusbox_notification_border;
                colorBg     = R.color.statusbox_notification_bg;
                colorText   = R.color.statusbox_notification_text;
                break;
            case STYLE_ERROR:
                colorBorder = R.color.statusbox_error_border;
                colorBg     = R.color.statusbox_error_bg;
                colorText   = R.color.statusbox_error_text;
                break;
        }

        LinearLayout border = new LinearLayout(mContext);
        border.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        border.setBackgroundColor(mContext.getResources().getColor(colorBorder));
        // The 2-pixel padding lets the border color show around the label as a 2-pixel frame.
        border.setPadding(2, 2, 2, 2);

        TextView label = new TextView(mContext);
        label.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        label.setBackgroundColor(mContext.getResources().getColor(colorBg));
        label.setTextColor(mContext.getResources().getColor(colorText));
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        label.setPadding(20, 20, 20, 20);

        label.setText(text);

        border.addView(label);
        mLayout.addView(border);
    }
    
    public int getNumber() {
        return mBoxNumber;
    }

    public void show() {
        mParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // The window takes no focus or touches, so input still reaches the app beneath it, and the
        // screen stays on while the box is shown.
        mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        mParams.format = PixelFormat.TRANSLUCENT;
        mParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        mParams.windowAnimations = R.style.Animations_StatusBox;
        mParams.type = WindowManager.LayoutParams.TYPE_TOAST;

        mParams.setTitle("StatusBox");

        // Each call adds a new window, so show() is meant to run once per box; toast() does
        // exactly that.
        mWindowManager.addView(mLayout, mParams);
    }

    public void hide() {
        try {
            mWindowManager.removeView(mLayout);
        } catch (Exception e) {
            // The view may already be gone; ignore so the box is closed anyway
        }
    }

    /**
     * Uses the defaults: the long duration and the notification style.
     */
    public static void toast(Context context, int string) {
        StatusBox.toast(context, string, LENGTH_LONG, STYLE_NOTIFICATION);
    }

    public static void toast(Context context, int string, int delay, int style) {
        StatusBox.toast(context, context.getResources().getString(string), delay, style);
    }

    public static void toast(Context context, String text, int delay, int style) {
        if (mBoxes == null) {
            mBoxes = new ArrayList<StatusBox>();
        }

        // The post-increment means the first box is number 0 and the next one is 1.
        StatusBox box = new StatusBox(context, text, mGlobalNumber++, style);
        box.show();

        Message msg = new Message();
        mBoxes.add(box);
        msg.what = box.getNumber();

        // The delay is in milliseconds; for example, LENGTH_SHORT removes the box after 2.5
        // seconds.
        mHandler.sendMessageDelayed(msg, delay);
    }
}
