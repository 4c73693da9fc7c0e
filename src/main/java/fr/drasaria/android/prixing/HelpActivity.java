/*
 * Builds a help screen: a sectioned list of FAQ pages, legal pages and one contact entry, backed
 * by a static in-memory MatrixCursor. Each row holds an id, a section title resource id, an item
 * title resource id and a URL. Tapping a row opens its URL in WebViewActivity. The contact row, at
 * position 9, has no URL; tapping it instead composes a support email that includes app and device
 * details. The adapter reads both titles as string resources, and HeaderChecker decides from the
 * section column whether a header is drawn.
 */
package fr.drasaria.android.prixing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.webkit.WebViewActivity;
import fr.drasaria.android.prixing.widget.HeadedItemView;
import fr.drasaria.android.prixing.widget.HeaderChecker;
import fr.drasaria.android.prixing.widget.SectionedCursorAdapter;
import fr.drasaria.beamy.R;

import java.io.File;

public class HelpActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private static final String FAQ_URL = "file:///android_asset" + File.separator + "help" + File.separator;

    private interface HelpQuery {
        String[] PROJECTION = {
                BaseColumns._ID,
                "section_title",
                "item_title",
                "file"
        };

        /**
         * Column indexes match PROJECTION order: _ID is 0, section_title 1, item_title 2 and file
         * 3.
         */
        int SECTION_TITLE = 1;
        int ITEM_TITLE = 2;
        int FILE = 3;
    }

    /**
     * Static, so it is filled once when the class loads and shared by every HelpActivity instance;
     * a row's list position equals its insertion order.
     */
    private static final MatrixCursor sHelpCursor = new MatrixCursor(HelpQuery.PROJECTION);

    static {
        // Row ids run from 0 to 9 in insertion order, so the contact row, added last, gets id and
        // position 9, which is what onItemClick tests.
        int index = 0;
        sHelpCursor.addRow(new Object[]{index++, R.string.section_faq, R.string.faq_coupon, FAQ_URL + "coupon.html"});
        sHelpCursor.addRow(new Object[]{index++, R.string.section_faq, R.string.faq_scan, FAQ_URL + "scan.html"});
        sHelpCursor.addRow(new Object[]{index++, R.string.section_faq, R.string.faq_fidcard, FAQ_URL + "fidcard.html"});
        sHelpCursor.addRow(new Object[]{index++, R.string.section_faq, R.string.faq_list, FAQ_URL + "list.html"});
        sHelpCursor.addRow(new Object[]{index++, R.string.section_faq, R.string.faq_profile, FAQ_URL + "profile.html"});
        sHelpCursor.addRow(new Object[]{index++, R.string.section_faq, R.string.faq_payment, FAQ_URL + "payment.html"});
        sHelpCursor.addRow(new Object[]{index++, R.string.section_legal, R.string.legal_cgu, "https://www.vendora.example/pages/cgu?layout=mobile"});
        sHelpCursor.addRow(new Object[]{index++, R.string.section_legal, R.string.legal_cpu, "https://www.vendora.example/pages/cpu?layout=mobile"});
        sHelpCursor.addRow(new Object[]{index++, R.string.section_legal, R.string.legal_confidentiality, "https://www.vendora.example/pages/confidentialite?layout=mobile"});
        // The contact row has a null file; it is never passed to WebViewActivity, because
        // onItemClick handles position 9 separately.
        sHelpCursor.addRow(new Object[]{index++, R.string.section_contact, R.string.contact_pb_suggestion, null});
    }

    private HelpAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHostContentView(R.layout.help_activity);

        mAdapter = new HelpAdapter(this, sHelpCursor);
        ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sendView("Aide");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 9 is the contact row, the tenth one added. Inserting or reordering rows in the
        // static block changes which row this matches.
        if (position == 9) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Defaults to an empty string; the hn_id line is added to the email only when a
            // non-empty value is stored.
            String hn_id = settings.getString("hn_id", "");

            PackageInfo pInfo = null;
            try {
                // If lookup fails, pInfo stays null and the version line is left out of the body.
                pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // The body is the localized text followed by bullet lines: package name, version name
            // with version code in brackets, device model with SDK level, and hn_id when present.
            String emailBody = getString(R.string.help_email_body) + "\n" +
                    "• " + getApplicationContext().getPackageName() +
                    (pInfo != null ? "\n• Version: " + pInfo.versionName + "[" + pInfo.versionCode + "]" : "") +
                    "\n• Phone: " + Build.MODEL + "(OS " + Build.VERSION.SDK_INT + ")" +
                    (hn_id != null && hn_id.length() > 0 ? "\n• hn_id:" + hn_id : "");
            Intent email = new Intent(Intent.ACTION_SEND);
            email.setType("text/plain");
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@vendora.example"});
            email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.help_email_sujet));
            email.putExtra(Intent.EXTRA_TEXT, emailBody);
            startActivity(Intent.createChooser(email, "Aide sur Vendora"));
        } else {
            // The shared cursor may have been moved by the adapter; read the clicked row
            sHelpCursor.moveToPosition(position);
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.setAction("fr.drasaria.beamy.action.SHOW_URL");
            intent.putExtra("fr.drasaria.beamy.extra.URL", sHelpCursor.getString(HelpQuery.FILE));
            startActivity(intent);
        }
    }

    /**
     * Regular rows are TextViews whose text is set from the item title resource id; headers show
     * the section title string.
     */
    private class HelpAdapter extends SectionedCursorAdapter {

        public HelpAdapter(Context context, Cursor cursor) {
            super(context, cursor, 0);
        }

        @Override
        public View newRegularView(Context context, Cursor cursor, HeadedItemView parent) {
            return getLayoutInflater().inflate(R.layout.help_item_view, parent, false);
        }

        @Override
        public void bindRegularView(View view, Context context, Cursor cursor) {
            TextView textView = (TextView) view;
            // setText(int) treats the stored value as a string resource id, not as a number to
            // display.
            textView.setText(cursor.getInt(HelpQuery.ITEM_TITLE));
        }

        @Override
        public void bindHeader(HeadedItemView view, Cursor cursor) {
            view.setHeader(getString(cursor.getInt(HelpQuery.SECTION_TITLE)));
        }

        @Override
        public boolean isHeaderNecessary(Cursor cursor) {
            // Headers are decided from the section_title column, which holds resource ids, so the
            // int-based check is used.
            return HeaderChecker.isHeaderNecessaryFromInt(cursor, HelpQuery.SECTION_TITLE);
        }

    }
}
