/*
 * Turns a URI into a screen of the app and returns an int code for what it matched. match() first
 * gives the string to launchAction, which checks the old regex formats and starts an activity or
 * feature itself; only if that returns NO_MATCH is the URI looked up in the static UriMatcher
 * table by authority and path, and the switch starts the activity for that code. Each start goes
 * through mContext, so either constructor must set it before match() is called. The old feature
 * URIs also need mActivity, which fromActivity leaves null.
 */
package fr.drasaria.android.prixing.util;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.net.Uri;
import android.text.TextUtils;

import fr.drasaria.android.prixing.AdditiveActivity;
import fr.drasaria.android.prixing.AdditivesListActivity;
import fr.drasaria.android.prixing.CatalogueActivity;
import fr.drasaria.android.prixing.CataloguesActivity;
import fr.drasaria.android.prixing.FidelityCardActivity;
import fr.drasaria.android.prixing.FidelityCardsListActivity;
import fr.drasaria.android.prixing.HomeActivity;
import fr.drasaria.android.prixing.OfferActivity;
import fr.drasaria.android.prixing.OffersActivity;
import fr.drasaria.android.prixing.PostActivity;
import fr.drasaria.android.prixing.PostsListActivity;
import fr.drasaria.android.prixing.ProductActivity;
import fr.drasaria.android.prixing.ShopActivity;
import fr.drasaria.android.prixing.ShopsActivity;
import fr.drasaria.android.prixing.app.PrixingActivity;
import fr.drasaria.beamy.UserActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PrixingUriMatcher {
	public static final int NO_MATCH = -1;
	
	public static final int ADDITIVES = 101;
	public static final int ADDITIVES_ID = 102;
	public static final int ADDITIVES_CODE = 103;

	public static final int CATALOGUES = 201;
	public static final int CATALOGUES_ID = 202;
	public static final int FIDELITY_CARDS = 301;
	public static final int FIDELITY_CARDS_ID = 302;
	public static final int LISTS = 401;
	public static final int LISTS_ID = 402;
	
	public static final int OFFERS = 501;
	public static final int OFFERS_ID = 502;
	public static final int OFFERS_REFUND = 511;
	
	public static final int POSTS = 601;
	public static final int POSTS_ID = 602;
	public static final int PRODUCTS = 701;
	public static final int PRODUCTS_ID = 702;
	public static final int PRODUCTS_CODE = 703;
	public static final int SHOPS = 801;
	public static final int SHOPS_ID = 802;
	public static final int USER = 901;
	public static final int HOME = 902;

	/**
	 * Any URI whose authority and path fit none of the entries below makes sUriMatcher return
	 * NO_MATCH (-1), so match() starts nothing and returns -1.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(NO_MATCH);

	private Context mContext;
	private PrixingActivity mActivity;

	static {
		sUriMatcher.addURI("additives", "/", ADDITIVES);
		sUriMatcher.addURI("additives", "#", ADDITIVES_ID);
		// Under one authority the entries are tried in the order they are added. So "additives/42"
		// matches "#" first as ADDITIVES_ID, while "additives/E330" falls through to "*" as
		// ADDITIVES_CODE with the code "E330".
		sUriMatcher.addURI("additives", "*", ADDITIVES_CODE);
		sUriMatcher.addURI("catalogues", "/", CATALOGUES);
		sUriMatcher.addURI("catalogues", "#", CATALOGUES_ID);
		sUriMatcher.addURI("fidelitycards", "/", FIDELITY_CARDS);
		sUriMatcher.addURI("fidelitycards", "#", FIDELITY_CARDS_ID);
		sUriMatcher.addURI("lists", "/", LISTS);
		sUriMatcher.addURI("lists", "#", LISTS_ID);
		sUriMatcher.addURI("offers", "/", OFFERS);
		sUriMatcher.addURI("offers", "#", OFFERS_ID);
		// "refund" is added after "#", but it is not a number, so "offers/refund" still reaches
		// this literal entry.
		sUriMatcher.addURI("offers", "refund", OFFERS_REFUND);
		sUriMatcher.addURI("posts", "/", POSTS);
		sUriMatcher.addURI("posts", "#", POSTS_ID);
		sUriMatcher.addURI("products", "/", PRODUCTS);
		sUriMatcher.addURI("products", "#", PRODUCTS_ID);
		sUriMatcher.addURI("products", "*", PRODUCTS_CODE);
		sUriMatcher.addURI("shops", "/", SHOPS);
		sUriMatcher.addURI("shops", "#", SHOPS_ID);
		sUriMatcher.addURI("user", "/", USER);
		sUriMatcher.addURI("home", "/", HOME);
	}
	
	// --- Deprecated URIs ---
	@Deprecated
	public static final int LEGACY_SCAN = 10;
	/* Set to false to deactivate compatibility with old-format URIs */
	private static final boolean ENABLE_BACKWARD_COMPATIBILITY = true;
	
	@Deprecated
	private static final Pattern PATTERN_EAN = Pattern.compile("^ean://([0-9]{13})$");
	@Deprecated
	private static final Pattern PATTERN_OFFER = Pattern.compile("^offer://([0-9]+)$");
	@Deprecated
	private static final Pattern PATTERN_CATALOGUE = Pattern.compile("^catalogue://([0-9]+)$");
	@Deprecated
	private static final Pattern PATTERN_CATALOGUES = Pattern.compile("^catalogues://");
	@Deprecated
	private static final Pattern PATTERN_OFFERS = Pattern.compile("^offers://");
	@Deprecated
	private static final Pattern PATTERN_FIDCARDS = Pattern.compile("^fidcards://");
	@Deprecated
	private static final Pattern PATTERN_SCAN = Pattern.compile("^scan://");
	// "List" for compatibility only
	@Deprecated
	private static final Pattern PATTERN_LISTS = Pattern.compile("^lists://");
	@Deprecated
	private static final Pattern PATTERN_SHOP = Pattern.compile("^shop://([0-9]+)$");
	@Deprecated
	private static final Pattern PATTERN_SHOPS = Pattern.compile("^shops://");
	@Deprecated
	private static final Pattern PATTERN_USER = Pattern.compile("^user://");
	
	// --- Static match ---
	
	/** Creates a matcher from a plain Activity; legacy feature URIs are then not handled. */ 
	public static PrixingUriMatcher fromActivity(Activity activity) {
		// The private constructor sets nothing, so both fields are set here. With mActivity null,
		// launchAction skips every pattern that needs startFeature.
		PrixingUriMatcher matcher = new PrixingUriMatcher();
		matcher.mActivity = null;
		matcher.mContext = activity;
		return matcher;
	}
	
	// --- Construction ---
	
	private PrixingUriMatcher() {}

	public PrixingUriMatcher(PrixingActivity activity) {
		mActivity = activity;
		// Intents are built and started from the proxy's activity, not from the PrixingActivity
		// object itself.
		mContext = activity.getProxy().getActivity();
	}
	
	// --- Matching ---
	
	public int match(String uri) {
		return match(Uri.parse(uri));
	}

	public int match(Uri uri) {
		// The old formats are checked first. A URI they recognise never reaches the table, even if
		// it would also fit a new entry.
		int matched = launchAction(uri.toString());
		if (matched != NO_MATCH) {
			return matched;
		}
		matched = sUriMatcher.match(uri);
		switch (matched) {
			case ADDITIVES:
				startActivity(AdditivesListActivity.class);
				break;
			case ADDITIVES_ID:
				startActivityWithId(AdditiveActivity.class, uri, "fr.drasaria.beamy.extra.ADDITIVE_ID");
				break;
			case ADDITIVES_CODE:
				startActivityWithCode(AdditiveActivity.class, uri, "fr.drasaria.beamy.extra.ADDITIVE_CODE");
				break;
			case CATALOGUES:
				startActivity(CataloguesActivity.class);
				break;
			case CATALOGUES_ID:
				startActivityWithId(CatalogueActivity.class, uri, "fr.drasaria.beamy.extra.CATALOGUE_ID", true);
				break;
			case FIDELITY_CARDS:
				startActivity(FidelityCardsListActivity.class);
				break;
			case FIDELITY_CARDS_ID:
				startActivityWithId(FidelityCardActivity.class, uri, "fr.drasaria.beamy.extra.FIDELITY_CARD_ID");
				break;
			// LISTS, LISTS_ID and PRODUCTS start nothing here, but their code is still returned to
			// the caller.
			case LISTS:
				break;
			case LISTS_ID:
				break;
			case OFFERS:
				startActivity(OffersActivity.class);
				break;
			case OFFERS_ID:
				startActivityWithId(OfferActivity.class, uri, "fr.drasaria.beamy.extra.OFFER_ID");
				break;
			case OFFERS_REFUND:
				// This opens the same fragment tag that payment notifications put in their
				// intents, but without the "push" extra.
				Intent intent = new Intent(mContext, OffersActivity.class);
				intent.putExtra("fr.drasaria.beamy.extra.FRAGMENT", "fragment:payments");
				mContext.startActivity(intent);
				break;
			case POSTS:
				startActivity(PostsListActivity.class);
				break;
			case POSTS_ID:
				startActivityWithId(PostActivity.class, uri, "fr.drasaria.beamy.extra.POST_ID");
				break;
			case PRODUCTS:
				break;
			case PRODUCTS_ID:
				startActivityWithId(ProductActivity.class, uri, "fr.drasaria.beamy.extra.PRODUCT_ID");
				break;
			case PRODUCTS_CODE:
				startActivityWithCode(ProductActivity.class, uri, "fr.drasaria.beamy.extra.PRODUCT_EAN");
				break;
			case SHOPS:
				startActivity(ShopsActivity.class);
				break;
			case SHOPS_ID:
				startActivityWithId(ShopActivity.class, uri, "fr.drasaria.beamy.extra.SHOP_ID");
				break;
			case USER:
				startActivity(UserActivity.class);
				break;
			case HOME:
				startActivity(HomeActivity.class);
				break;
			default:
				// No relevant case
				break;
		}
		// The returned value is the table code even when that case launched nothing.
		return matched;
	}

	// --- Utils ---
	
	private void startActivity(Class<? extends Activity> cls) {
		mContext.startActivity(new Intent(mContext, cls));
	}

	private void startActivityWithId(Class<? extends Activity> cls, Uri uri, String extra) {
		startActivityWithId(cls, uri, extra, false);
	}
	
	private void startActivityWithId(Class<? extends Activity> cls, Uri uri, String extra, boolean fiche) {
		Intent intent = new Intent(mContext, cls);
		if (fiche) {
			intent.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
			intent.putExtra("fr.drasaria.beamy.extra.MODAL_STYLE", 2);
		}
		// parseId reads the last path segment as a long. It is reached only for "#" entries, whose
		// segment is already numeric.
		intent.putExtra(extra, ContentUris.parseId(uri));
		mContext.startActivity(intent);
	}

	private void startActivityWithCode(Class<? extends Activity> cls, Uri uri, String extra) {
		Intent intent = new Intent(mContext, cls);
		// The code is passed on as a String, exactly as it appears in the URI, with no parsing.
		intent.putExtra(extra, uri.getLastPathSegment());
		mContext.startActivity(intent);
	}	

	/**
	 * Works on the full URI string, so the scheme is part of the match here, unlike the table
	 * lookup. The first pattern that matches decides the result, and its activity has already been
	 * started when the code is returned.
	 */
	private int launchAction(String url) {
		if (TextUtils.isEmpty(url)) {
			return NO_MATCH;
		}
		// Legacy launch actions for old-format URIs.
		Matcher match = PATTERN_EAN.matcher(url);
		if (match.find()) {
			Intent intent = new Intent(mContext, ProductActivity.class);
			intent.putExtra("fr.drasaria.beamy.extra.PRODUCT_EAN", match.group(1));
			intent.putExtra("ean_from_banner", "true");
			mContext.startActivity(intent);
			return PRODUCTS_CODE;
		}
		match = PATTERN_OFFER.matcher(url);
		if (match.find()) {
			Intent intent = new Intent(mContext, OfferActivity.class);
			// "[0-9]+" also accepts digit strings longer than a long can hold; for those,
			// Long.valueOf throws NumberFormatException.
			intent.putExtra("fr.drasaria.beamy.extra.OFFER_ID", Long.valueOf(match.group(1)));
			intent.putExtra("fr.drasaria.beamy.extra.FROM_ACTION", true);
			mContext.startActivity(intent);
			return OFFERS_ID;
		}
		match = PATTERN_CATALOGUE.matcher(url);
		if (match.find()) {
			Intent intent = new Intent(mContext, CatalogueActivity.class);
			intent.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
			intent.putExtra("fr.drasaria.beamy.extra.MODAL_STYLE", 2);
			intent.putExtra("fr.drasaria.beamy.extra.CATALOGUE_ID", Long.valueOf(match
					.group(1)));
			mContext.startActivity(intent);
			return CATALOGUES_ID;
		}
		match = PATTERN_SHOP.matcher(url);
		if (match.find()) {
			Intent intent = new Intent(mContext, ShopActivity.class);
			intent.putExtra("fr.drasaria.beamy.extra.SHOP_ID", Long.valueOf(match.group(1)));
			mContext.startActivity(intent);
			return SHOPS_ID;
		}
		if (ENABLE_BACKWARD_COMPATIBILITY && mActivity != null) {
			if (PATTERN_FIDCARDS.matcher(url).find()) {
				mActivity.startFeature(PrixingActivity.Feature.FidelityCards);
				return FIDELITY_CARDS;
			} else if (PATTERN_SCAN.matcher(url).find()) {
				mActivity.startFeature(PrixingActivity.Feature.Scan);
				// Scan has no entry in the table, so the separate LEGACY_SCAN code (10) is
				// returned.
				return LEGACY_SCAN;
			} else if (PATTERN_LISTS.matcher(url).find()) {
				mActivity.startFeature(PrixingActivity.Feature.Lists);
				return LISTS;
			} else if (PATTERN_SHOPS.matcher(url).find()) {
				mActivity.startFeature(PrixingActivity.Feature.Shops);
				return SHOPS;
			} else if (PATTERN_CATALOGUES.matcher(url).find()) {
				mActivity.startFeature(PrixingActivity.Feature.Promotions);
				return CATALOGUES;
			} else if (PATTERN_OFFERS.matcher(url).find()) {
				mActivity.startFeature(PrixingActivity.Feature.Offers);
				return OFFERS;
			} else if (PATTERN_USER.matcher(url).find()) {
				mActivity.startFeature(PrixingActivity.Feature.Connect);
				return USER;
			}
		}
		// NO_MATCH here tells match() to go on to the UriMatcher table.
		return NO_MATCH;
	}
	
}
