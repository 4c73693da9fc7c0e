/*
 * Shows the details of one food additive read from the Additives content provider. The activity
 * starts a single cursor loader in onCreate. When it finishes, onLoadFinished fills a header area
 * and a list of titled sections from the first row. The row is looked up by row ID when the intent
 * carries one, and otherwise by additive code. Every inflated view is recorded in mAddedViews so
 * that the next load result can remove them before adding fresh ones.
 */
package fr.drasaria.android.prixing;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.provider.PrixingContract.Additives;
import fr.drasaria.android.prixing.widget.ProductItemWrapperView;
import fr.drasaria.beamy.R;

public class AdditiveActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Intent extra holding the additive's row ID as a long. When present, it takes priority over
     * EXTRA_ADDITIVE_CODE.
     */
    public static final String EXTRA_ADDITIVE_ID = "fr.drasaria.beamy.extra.ADDITIVE_ID";
    /**
     * Intent extra holding the additive code, used to select the row only when no row ID extra is
     * given.
     */
    public static final String EXTRA_ADDITIVE_CODE = "fr.drasaria.beamy.extra.ADDITIVE_CODE";

    private ViewGroup mContainer;
    private ViewGroup mHeaderContainer;
    /**
     * Every header item and section view added for the current result, so a later load can detach
     * them all before rebuilding.
     */
    private final List<View> mAddedViews = new ArrayList<View>();

    private interface AdditiveQuery {
        String[] PROJECTION = {
                "_id",
                "code",
                "name",
                "type",
                "dangerousness2",
                "authorization",
                "origin",
                "origin2",
                "description",
                "proportion",

                // 10
                "effects",
                "restrictions",
                "risks",
                "alias",
                "function",

                // 15
                "toxicity",
                "sources",
                "synthetic",
        };

        /**
         * Each index is the position of its column in PROJECTION, with _id at 0, so reordering
         * PROJECTION requires renumbering these constants.
         */
        int CODE = 1;
        int NAME = 2;
        int TYPE = 3;
        int DANGEROUSNESS = 4;
        int AUTHORIZATION = 5;
        int ORIGIN = 6;
        int ORIGIN_2 = 7;
        int DESCRIPTION = 8;
        int DOSAGE = 9;

        int EFFECTS = 10;
        int RESTRICTIONS = 11;
        int RISKS = 12;
        int ALIAS = 13;
        int FUNCTION = 14;

        int TOXICITY = 15;
        int SOURCES = 16;
        int SYNTHETIC = 17;

        /**
         * The single placeholder is bound to the code extra in onCreateLoader.
         */
        String CODE_SELECTION = "code = ?";

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHostContentView(R.layout.additive_activity);

        mContainer = (ViewGroup) findViewById(R.id.container);
        mHeaderContainer = (ViewGroup) findViewById(R.id.header_container);
        // Loader id 0 is the only loader this activity uses; no args are passed because
        // onCreateLoader reads everything from the intent.
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // -1 marks a missing row ID extra and switches the lookup to the code selection.
        long additiveId = getIntent().getLongExtra(EXTRA_ADDITIVE_ID, -1);
        CursorLoader loader;
        if (additiveId != -1) {
            // Row-ID path: the ID is appended to the content URI, so no selection is needed.
            Uri uri = ContentUris.withAppendedId(Additives.CONTENT_URI, additiveId);
            loader = new CursorLoader(this, uri, AdditiveQuery.PROJECTION, null, null, null);
        } else {
            String code = getIntent().getStringExtra(EXTRA_ADDITIVE_CODE);
            loader = new CursorLoader(this, Additives.CONTENT_URI, AdditiveQuery.PROJECTION,
                    AdditiveQuery.CODE_SELECTION, new String[] {code}, null);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Views from a previous load are removed first; without this, each reload would append a
        // second copy of every section and header line.
        for (View added : mAddedViews) {
            ((ViewGroup) added.getParent()).removeView(added);
        }
        mAddedViews.clear();
        // An empty cursor makes moveToFirst return false and shows the empty view. Only the first
        // row is ever read.
        boolean hasFoundAdditive = cursor != null && cursor.moveToFirst();
        setHasContent(hasFoundAdditive);
        if (!hasFoundAdditive) {
            return;
        }

        int dangerousness = cursor.getInt(AdditiveQuery.DANGEROUSNESS);

        // Code
        TextView textView = (TextView) findViewById(R.id.code);
        textView.setText(cursor.getString(AdditiveQuery.CODE));
        // The code text is colored by its dangerousness level using the same mapping as the list
        // screen.
        textView.setTextColor(Additives.getColorForDangerousness2(this, dangerousness));

        // Name
        textView = (TextView) findViewById(R.id.name);
        textView.setText(cursor.getString(AdditiveQuery.NAME));

        // Type
        addHeaderProperty(cursor, AdditiveQuery.TYPE);

        // Synthetic
        int synthetic = cursor.getInt(AdditiveQuery.SYNTHETIC);
        // Only 1 (synthetic) and -1 (natural) add a header line; any other value, such as 0, adds
        // nothing.
        switch (synthetic) {
            case 1:
                addHeaderProperty(R.string.synthetic_synthetic);
                break;
            case -1:
                addHeaderProperty(R.string.synthetic_natural);
                break;
        }

        // Authorization
        int authorization = cursor.getInt(AdditiveQuery.AUTHORIZATION);
        // Authorization values 1, 2 and 3 map to authorized, limited and forbidden; other values
        // show no header line.
        switch (authorization) {
            case 1:
                addHeaderProperty(R.string.authorization_authorized);
                break;
            case 3:
                addHeaderProperty(R.string.authorization_forbidden);
                break;
            case 2:
                addHeaderProperty(R.string.authorization_limited);
                break;
        }

        // Dangerousness
        switch (dangerousness) {
            case 1:
                addHeaderProperty(R.string.dangerousness_2_none);
                break;
            case 2:
                addHeaderProperty(R.string.dangerousness_2_some_risks);
                break;
        }

        // Fonction
        addProperty(cursor, AdditiveQuery.FUNCTION, R.string.fonction);

        // Origine
        String origin = cursor.getString(AdditiveQuery.ORIGIN);
        String origin2 = cursor.getString(AdditiveQuery.ORIGIN_2);
        // The two origin columns are joined with a newline and empty ones are skipped. For
        // example, "A" and "B" give "A\nB", "A" and null give "A", and two empty values give "",
        // which addProperty then ignores.
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(origin)) {
            builder.append(origin);
        }
        if (!TextUtils.isEmpty(origin2)) {
            if (builder.length() > 0) {
                builder.append("\n");
            }
            builder.append(origin2);
        }
        addProperty(builder.toString(), R.string.origine);

        // Description
        addProperty(cursor, AdditiveQuery.DESCRIPTION, R.string.description);

        // Dosage
        addProperty(cursor, AdditiveQuery.DOSAGE, R.string.dosage);

        // Risks
        String risks = cursor.getString(AdditiveQuery.RISKS);
        // Risks and effects are merged into one "risques" section, using the same newline joining
        // as the origins.
        String effects = cursor.getString(AdditiveQuery.EFFECTS);
        builder.setLength(0); // Reset string builder
        if (!TextUtils.isEmpty(risks)) {
            builder.append(risks);
        }
        if (!TextUtils.isEmpty(effects)) {
            if (builder.length() > 0) {
                builder.append("\n");
            }
            builder.append(effects);
        }
        addProperty(builder.toString(), R.string.risques);

        // Toxicity
        addProperty(cursor, AdditiveQuery.TOXICITY, R.string.toxicite);

        // Restrictions
        addProperty(cursor, AdditiveQuery.RESTRICTIONS, R.string.restrictions);

        // Alias
        addProperty(cursor, AdditiveQuery.ALIAS, R.string.alias);

        // Sources
        String sources = cursor.getString(AdditiveQuery.SOURCES);
        if (!TextUtils.isEmpty(sources)) {
            // Only the sources section makes links in its text respond to taps.
            addProperty(sources, R.string.sources, true);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public int getLayoutStyle() {
        return 1;
    }

    /**
     * Toggles between the empty view and the content view so exactly one of them is visible.
     */
    private void setHasContent(boolean hasContent) {
        findViewById(R.id.empty).setVisibility(hasContent ? View.GONE : View.VISIBLE);
        findViewById(com.hcnx.hello.R.id.content).setVisibility(hasContent ? View.VISIBLE : View.GONE);
    }

    private void addHeaderProperty(Cursor cursor, int columnIndex) {
        String text = cursor.getString(columnIndex);
        addHeaderProperty(text);
    }

    private void addHeaderProperty(int resId) {
        addHeaderProperty(getString(resId));
    }

    /**
     * Null or empty text adds nothing. The item is inflated without attaching so it can be added
     * explicitly and then tracked for removal.
     */
    private void addHeaderProperty(CharSequence text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }

        LayoutInflater inflater = getLayoutInflater();
        TextView textView = (TextView) inflater.inflate(R.layout.additive_activity_header_item,
                mHeaderContainer, false);

        textView.setText(text);
        mHeaderContainer.addView(textView);
        mAddedViews.add(textView);
    }

    private void addProperty(Cursor cursor, int columnIndex, int titleResId) {
        String text = cursor.getString(columnIndex);
        addProperty(text, titleResId);
    }

    private void addProperty(CharSequence text, int titleResId) {
        addProperty(text, titleResId, false);
    }

    /**
     * A section is skipped when either its text or its title string is empty. Each section is a
     * ProductItemWrapperView carrying the title, with the text in its inner text view.
     */
    private void addProperty(CharSequence text, int titleResId, boolean linksClickable) {
        if (TextUtils.isEmpty(text)) {
            return;
        }

        String title = getString(titleResId);
        if (TextUtils.isEmpty(title)) {
            return;
        }

        LayoutInflater inflater = getLayoutInflater();
        ProductItemWrapperView view;
        view = (ProductItemWrapperView) inflater.inflate(R.layout.additive_activity_item,
                mContainer, false);
        view.setSectionTitle(title);

        TextView textView = (TextView) view.findViewById(com.hcnx.hello.R.id.text);
        textView.setText(text);
        if (linksClickable) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        mContainer.addView(view);
        mAddedViews.add(view);
    }
}
