/*
 * Builds a title-less dialog that shows the app version and a changelog page loaded from the app's
 * assets into a WebView, with one button that closes it. After the layout is set, the static
 * inflateDialog stretches the root layout to nearly fill the default display; the helper is
 * public, so any LinearLayout can be sized the same way.
 */
package fr.drasaria.beamy;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AboutDialog extends Dialog implements View.OnClickListener {

    private static final String CHANGELOG_HTML_FILE = "file:///android_asset/changelog.html";

    public AboutDialog(Context context, String appVersion) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.about_dialog);

        // The version_info string resource is formatted with the version passed in by the caller.
        TextView version = (TextView) findViewById(R.id.about_dialog_version);
        version.setText(context.getString(R.string.version_info, appVersion));

        WebView changeLog = (WebView) findViewById(R.id.about_dialog_webview);
        changeLog.loadUrl(CHANGELOG_HTML_FILE);

        Button ok = (Button) findViewById(R.id.about_dialog_button);
        ok.setOnClickListener(this);

        LinearLayout layout = (LinearLayout) findViewById(R.id.about_dialog_layout);
        inflateDialog(layout);
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

    /**
     * Only minimum sizes are set, so the layout can still grow beyond them.
     */
    public static void inflateDialog(LinearLayout layout) {
        WindowManager wm = (WindowManager) layout.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // Leaves a 10-pixel margin in each direction: a 480x800 display gives a minimum of
        // 470x790.
        layout.setMinimumWidth(display.getWidth() - 10);
        layout.setMinimumHeight(display.getHeight() - 10);
    }
}
