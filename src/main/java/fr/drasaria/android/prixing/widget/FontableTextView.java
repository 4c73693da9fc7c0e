/*
 * A TextView that reads a font family and style from its XML attributes and applies a matching
 * typeface, loading Roboto assets for the condensed and light families and deriving the normal
 * family from the system default. Loaded typefaces go into a static two-level cache keyed by
 * family, then style, shared by every instance, so a successful asset load happens once per
 * process. Unsupported combinations and failed loads give Typeface.DEFAULT and are not cached, so
 * they are retried each time a view is built.
 */
package fr.drasaria.android.prixing.widget;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.TextView;

import fr.drasaria.beamy.R;

/**
 * Allows usage of Roboto fonts in XML
 *
 */
public class FontableTextView extends TextView {
    private static final String ROBOTO_BOLD_CONDENSED_PATH = "fonts/Roboto-BoldCondensed.ttf";
    private static final String ROBOTO_BOLD_CONDENSED_ITALIC_PATH = "fonts/Roboto-BoldCondensedItalic.ttf";
    private static final String ROBOTO_LIGHT_PATH = "fonts/Roboto-Light.ttf";
    private static final String FONT_PATH = "fonts/";

    /**
     * These mirror the Typeface constants so that an XML style value can be handed straight to
     * Typeface.create.
     */
    public static final int STYLE_NORMAL = Typeface.NORMAL;
    public static final int STYLE_BOLD = Typeface.BOLD;
    public static final int STYLE_ITALIC = Typeface.ITALIC;
    public static final int STYLE_BOLD_ITALIC = Typeface.BOLD_ITALIC;

    /**
     * Family codes are the outer cache keys and the values expected from attribute index 0.
     */
    public static final int FAMILY_NORMAL = 0;
    public static final int FAMILY_CONDENSED = 1;
    public static final int FAMILY_LIGHT = 2;

    /**
     * Outer key is the family code, inner key the style; capacity 3 matches the three families.
     */
    private static final SparseArray<SparseArray<Typeface>> sTypefaces = new SparseArray<SparseArray<Typeface>>(3);

    public FontableTextView(Context context) {
        this(context, null);
    }

    public FontableTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FontableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Indices 0 and 1 are the styleable's first two attributes, read as family and style;
        // absent values give normal family and normal style.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FontableTextView, defStyle, 0);
        setTypeface(getTypeface(a.getInt(0, FAMILY_NORMAL), a.getInt(1, STYLE_NORMAL)));
        // Must follow both reads, since recycle hands the TypedArray back for reuse.
        a.recycle();
    }

    private Typeface getTypeface(int fontFamily, int typefaceStyle) {
        // In the layout editor, assets are not loaded and the cache stays untouched.
        if (isInEditMode()) return Typeface.DEFAULT;
        Typeface typeface = null;
        SparseArray<Typeface> styledTFs = sTypefaces.get(fontFamily);

        // Example: a second condensed bold view finds family 1, style BOLD here and returns
        // without reading assets.
        if (styledTFs != null && (typeface = styledTFs.get(typefaceStyle)) != null) {
            return typeface;
        }

        // Assets are only loaded if the typeface has not been cached yet
        switch (fontFamily){
            case FAMILY_CONDENSED:
                AssetManager assets = getContext().getAssets();

                // Only bold and bold italic have condensed files; condensed with ITALIC leaves
                // typeface null and falls back to DEFAULT.
                switch (typefaceStyle) {
                    case Typeface.BOLD:
                        typeface = tryCreateTypefaceFromAsset(assets, ROBOTO_BOLD_CONDENSED_PATH);
                        break;
                    case Typeface.BOLD_ITALIC:
                        typeface = tryCreateTypefaceFromAsset(assets, ROBOTO_BOLD_CONDENSED_ITALIC_PATH);
                        break;
                }
                break;
            case FAMILY_LIGHT:
                assets = getContext().getAssets();
                // The light family has only a normal file; any other style falls back to DEFAULT.
                switch (typefaceStyle) {
                    case Typeface.NORMAL:
                        typeface = tryCreateTypefaceFromAsset(assets, ROBOTO_LIGHT_PATH);
                        break;
                }
                break;
            // An unknown family code is treated as the normal family.
            default:
            case FAMILY_NORMAL:
                typeface = Typeface.create(Typeface.DEFAULT, typefaceStyle);
                break;
        }

        if (typeface == null) { // NB: tryCreateTypefaceFromAsset may have 'swallowed' an Exception
            typeface = Typeface.DEFAULT;
        } else {
            // The inner map is created only on the first successful load for a family.
            if (styledTFs == null) {
                styledTFs = new SparseArray<Typeface>();
                sTypefaces.put(fontFamily, styledTFs);
            }
            styledTFs.put(typefaceStyle, typeface);
        }

        return typeface;
    }

    private Typeface tryCreateTypefaceFromAsset(AssetManager assets, String bold_condensed_path) {
        try {
            // Any failure, such as a missing asset, becomes null so the caller can fall back.
            return Typeface.createFromAsset(assets, bold_condensed_path);
        } catch (Exception e) {
            return null;
        }
    }
}
