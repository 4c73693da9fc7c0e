/*
 * Holds one scanned product with its prices, images, reviews, additives and discussion posts, and
 * converts it to and from JSON. The JSON constructor first runs the no-arg constructor to create
 * the collections. It then feeds each array entry through the same add methods callers use, so
 * grouping and best-price tracking also happen while parsing. Local prices are kept both in a flat
 * list and in groups keyed by chain or store name, and the cached best local and internet prices
 * are updated as prices are added. toJSONObject writes the same keys the JSON constructor reads,
 * including the discussion count and median price as strings, the form the constructor expects.
 */
package fr.drasaria.beamy.type;

import fr.drasaria.beamy.Beamy;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Product {

	public static final String TAG = "Product";
	public static final boolean DEBUG = false;
	
	public static final int PRODUCT = 1;
	public static final int BOOK = 2;
	public static final int DVD = 3;
	
	/**
	 * JSON keys shared by the JSON constructor and toJSONObject; renaming one changes both the
	 * parsed and the written form.
	 */
	private static final String EAN = "ean";
	private static final String TITLE = "title";
	private static final String URL_PRODUCT = "url_product";
	private static final String DESCRIPTION = "description";
	private static final String CATEGORY = "category";
	private static final String COMPANY = "company";
	private static final String REFERENCE = "reference";
	private static final String TIMESTAMP = "timestamp";
	private static final String SCANTIME = "scantime";
	private static final String LOCAL_PRICES = "local_prices";
	private static final String INTERNET_PRICES = "internet_prices";
	private static final String IMAGES = "images";
	private static final String REVIEWS = "reviews";
	private static final String FAVORITES = "favorites";
	private static final String IS_FAVORITE = "is_favorite";
	private static final String SCANS = "scans";
	private static final String VOTE_USER = "user_vote";
	private static final String VOTE_UP = "vote_up";
	private static final String VOTE_DOWN = "vote_down";
	private static final String USER = "user";
	private static final String ADDITIVES = "additives";
	private static final String META = "meta";
	private static final String BANNER = "banner";
	private static final String THEME = "theme";
	private static final String DISCUSSION_COUNT = "discussion_count";
	private static final String MEDIAN_PRICE = "local_price_median";

	
	private int mType;
	private String mEan;
	private String mSource;
	private String mTitle;
	private String mCompany;
	private String mReference;
	private String mCategory;
	private String mUrlProduct;
	private String mDescription;
	private int mTimestamp;
	/**
	 * 0 means unset, and getScanTime then falls back to the current time.
	 */
	private long mScanTime;
	private User mUser;
	/**
	 * Image groups keyed by the image's source, each holding a small image and an optional bigger
	 * one chosen by addImage.
	 */
	private HashMap<Integer, ImageGroup> mImages;
	
	private ArrayList<Review> mReviews;
	private ArrayList<InternetPrice> mInternetPrices;
	private ArrayList<LocalPrice> mLocalPrices;
	/**
	 * Holds the same LocalPrice objects as mLocalPrices, grouped by chain name when the store has
	 * a chain and otherwise by store name; only addLocalPrice adds to it.
	 */
	private HashMap<String, LocalPriceGroup> mLocalPriceGroupHash;
	private ArrayList<Additive> mAdditives;
	
	private Banner mBanner;
	private Theme mTheme;
	/**
	 * Count read from JSON, which may exceed the number of posts loaded into mDiscussions.
	 */
	private int mDiscussionCount;
	private ArrayList<Post> mDiscussions;

	
	/**
	 * Cheapest prices seen so far, kept by the add methods; each stays null until the first price
	 * of its kind is added.
	 */
	private LocalPrice mBestLocalPrice;
	private InternetPrice mBestInternetPrice;
	/**
	 * Stays 0 when absent from JSON, which hasMedianPrice treats as no median.
	 */
	private float mMedianPrice;
	
	/**
	 * Counters copied from the JSON meta object and written back by toJSONObject, where isFavorite
	 * is stored as 1 or 0.
	 */
	public int scanCount;
	public int favoriteCount;
	public boolean isFavorite;
	public int voteUser;
	public int voteUp;
	public int voteDown;
	
	
	/**
	 * Sets the optional text fields to empty strings and creates every collection so the add
	 * methods can append at once; ean and title stay null until set, and scanCount starts at 1.
	 */
	public Product() {
		mSource = "";
		mCompany = "";
		mReference = "";
		mCategory = "";
		mUrlProduct = "";
		mDescription = "";
		mScanTime = 0;
		scanCount = 1;
		favoriteCount = 0;
		isFavorite = false;
		voteUser = 0;
		voteUp = 0;
		voteDown = 0;
		mImages = new HashMap<Integer, ImageGroup>();
		mReviews = new ArrayList<Review>();
		mInternetPrices = new ArrayList<InternetPrice>();
		mLocalPrices = new ArrayList<LocalPrice>();
		mLocalPriceGroupHash = new HashMap<String, LocalPriceGroup>();
		mAdditives = new ArrayList<Additive>();
		mDiscussions = new ArrayList<Post>();
	}

	/**
	 * Compares by EAN only. It overloads rather than overrides equals(Object), so collections and
	 * callers of equals(Object) do not use it; a null p, or a p whose EAN is null, throws
	 * NullPointerException.
	 */
	public boolean equals(Product p) {
		return p.getEan().equals(this.getEan());
	}
	
	public String getEan() {
		return mEan;
	}

	public void setEan(String mEan) {
		this.mEan = mEan;
	}

	public String getSource() {
		return mSource;
	}

	public void setSource(String mSource) {
		this.mSource = mSource;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String mTitle) {
		this.mTitle = mTitle;
	}

	public String getCompany() {
		return mCompany;
	}
	
	/**
	 * Appends each top-level post from the posts array and, right after it, its children_posts to
	 * mDiscussions without clearing the list, so calling it twice duplicates posts; the
	 * parent/child link survives only through each post's parent id.
	 */
	public void initDiscussionsJSON(JSONObject json) throws JSONException, ParseException {
		if (json.has("posts")) {
			JSONArray jsonArrayPosts = json.getJSONArray("posts");

			for(int i = 0; i < jsonArrayPosts.length(); i++) {
				JSONObject jsonObjectPost = jsonArrayPosts.getJSONObject(i);
				initDiscussion(jsonObjectPost);
				if (jsonObjectPost.has("children_posts")) {
					JSONArray jsonArrayPostChildren = jsonObjectPost.getJSONArray("children_posts");
					for(int j = 0; j < jsonArrayPostChildren.length(); j++) {
						initDiscussion(jsonArrayPostChildren.getJSONObject(j));
					}
				}
			}
		}
	}
	
	/**
	 * Builds one Post and appends it; user, user_name, content, created_at, id, parent_id, vote,
	 * follow and nb_followers are required, and an absent one throws JSONException.
	 */
	public void initDiscussion(JSONObject json) throws JSONException, ParseException {
		User userPost = new User();
		JSONObject jsonObjectUser = json.getJSONObject("user");
		userPost.setUserName(jsonObjectUser.getString("user_name"));
		// A null logo gets a fixed default avatar; a logo containing a scheme is used as is, and
		// any other value is treated as a path on the API host and prefixed with it.
		if (!jsonObjectUser.isNull("logo")) {
			if (jsonObjectUser.getString("logo").contains("http://") || jsonObjectUser.getString("logo").contains("https://")) {
				userPost.setPictureUrl(jsonObjectUser.getString("logo"));
			} else {
				userPost.setPictureUrl("http://api.shop-prices.example"+jsonObjectUser.getString("logo"));				
			}
		} else {
			userPost.setPictureUrl("http://www.gravatar.com/avatar/25031417b6fccacfd82f20006ae7296c?d=identicon");						
		}
		// The Z letter parses zone offsets such as +0100; a date not matching the pattern throws
		// ParseException out of this method and out of initDiscussionsJSON.
		String pattern = "yyyy-MM-dd'T'HH:mm:ssZ";
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		Post post = new Post(
			userPost,
			json.getString("content"),
			format.parse(json.getString("created_at")),
			json.getInt("id"),
			json.getInt("parent_id"),
			json.getInt("vote"),
			json.getBoolean("follow"),
			json.getInt("nb_followers")
		);
		mDiscussions.add(post);
	}

	public ArrayList<Post> getDiscussions() {
		return mDiscussions;
	}
	
	/**
	 * Returns the larger of the reported count and the posts actually loaded: 12 reported with 5
	 * loaded gives 12, and 0 reported with 5 loaded gives 5.
	 */
	public int getDiscussionsCount() {
		return mDiscussionCount > mDiscussions.size() ? mDiscussionCount : mDiscussions.size();
	}
	
	/**
	 * Linear search returning the first post with this id, or null when none matches.
	 */
	public Post getDiscussion(int idPost) {
		Post postSearch = null;
		for(Post post : mDiscussions) {
			if (post.getId() == idPost) {
				postSearch = post;
				break;
			}
		}
		return postSearch;
	}
	
	/**
	 * Parent id 0 marks a top-level post; the result keeps the order of mDiscussions.
	 */
	public ArrayList<Post> getDiscussionsParent() {
		ArrayList<Post> discussionsParent = new ArrayList<Post>();
		for(Post post : mDiscussions) {
			if (post.getIdParent() == 0) discussionsParent.add(post);
		}
		return discussionsParent;
	}
	
	/**
	 * Passing 0 returns the same posts as getDiscussionsParent.
	 */
	public ArrayList<Post> getDiscussionsChildren(int idParent) {
		ArrayList<Post> discussionsChildren = new ArrayList<Post>();
		for(Post post : mDiscussions) {
			if (post.getIdParent() == idParent) discussionsChildren.add(post);
		}
		return discussionsChildren;
	}
	
	public void setDiscussions(ArrayList<Post> discussion) {
		this.mDiscussions = discussion;
	}

	public void setCompany(String mCompany) {
		this.mCompany = mCompany;
	}

	public String getReference() {
		return mReference;
	}

	public void setReference(String mReference) {
		this.mReference = mReference;
	}

	public String getCategory() {
		return mCategory;
	}

	public void setCategory(String mCategory) {
		this.mCategory = mCategory;
	}

	public String getUrlProduct() {
		return mUrlProduct;
	}

	public void setUrlProduct(String mUrlProduct) {
		this.mUrlProduct = mUrlProduct;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String mDescription) {
		this.mDescription = mDescription;
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		this.mType = type;
	}

	public int getTimestamp() {
		return mTimestamp;
	}

	public void setTimestamp(int mTimestamp) {
		this.mTimestamp = mTimestamp;
	}

	public User getUser() {
		return mUser;
	}

	public void setUser(User mUser) {
		this.mUser = mUser;
	}
	
	public void setScanTime(long mTimestamp) {
		this.mScanTime = mTimestamp;
	}
	
	public long getScanTime() {
		// A scan time of 0 or less counts as unset, so each call then returns the current time and
		// two calls can differ.
		return mScanTime > 0 ? mScanTime : new Date().getTime();
	}
	
	/**
	 * Sorts the internal list in place in descending Additive order, by swapping the arguments to
	 * compareTo, and returns that same list.
	 */
	public ArrayList<Additive> getAdditives() {
		Comparator<Additive> c = new Comparator<Additive>() {
			public int compare (Additive a1, Additive a2) {
				return a2.compareTo(a1);
			}
		};
		Collections.sort(this.mAdditives, c); 
		return this.mAdditives;
	}
	
	public boolean hasAdditives() {
		return mAdditives == null ? false : mAdditives.size() > 0;
	}
	
	/**
	 * Counts additives whose dangerosite field equals the given level exactly.
	 */
	public int getAdditivesCount(int dangerosite) {
		int count = 0;
		for(Additive additive : mAdditives) {
			if (additive.dangerosite == dangerosite) {
				count++;
			}
		}
		return count;
	}
	
	/**
	 * Keeps per source a small image and at most one bigger one. With areas arriving in order: 100
	 * becomes small, 400 becomes big, 900 replaces big, and a later 50 is dropped because big is
	 * already set. Had 50 arrived while big was empty, the 100 image would move to big and 50
	 * would become small.
	 */
	public void addImage(Image image) {
		Integer source = image.getSource();
		ImageGroup g = mImages.get(source);
		if (g == null) {
			g = new ImageGroup();
		}
		if (g.small == null) { // smallest image for the source not set
			g.small = image;
		} else { // smallest image already set
			if (image.getArea() > g.small.getArea()) {
				// image biggest than current small
				if (g.big == null) {
					// no big yet, set big to image
					g.big = image;
				} else {
					if (image.getArea() > g.big.getArea()) {
						// image biggest than current big, set big to image
						g.big = image;
					}
				}
			} else {
				// Also reached when the area equals the current small one; once big is set, such
				// images are ignored.
				if (g.big == null) {
					// image is smallest than current small
					// let's set small as big and image as small
					g.big = g.small;
					g.small = image;
				}				
			}
		}
		// Needed for a newly created group; for an existing group it puts back the same object.
		mImages.put(source, g);
	}
	
	/**
	 * Returns a new list of the groups in descending ImageGroup order, by swapping the arguments
	 * to compareTo; the map itself is not reordered.
	 */
	public ArrayList<ImageGroup> getSortedImageGroup() {
		ArrayList<ImageGroup> array = new ArrayList<ImageGroup>(mImages.values());
		Comparator<ImageGroup> c = new Comparator<ImageGroup>() {
			public int compare (ImageGroup i1, ImageGroup i2) {
				return i2.compareTo(i1);
			}
		};
		Collections.sort(array, c); 
		return array;
	}

	/**
	 * Uses the first group from getSortedImageGroup: quality 0 returns its small image, and any
	 * other value its big image, falling back to small when no big exists. Returns null when there
	 * are no images.
	 */
	public Image getPreferredImage(int quality) {
		Image image = null;
		ArrayList<ImageGroup> imageGroups = getSortedImageGroup();
		if (imageGroups.size() > 0) {
			switch (quality) {
			case 0:
				image = imageGroups.get(0).small;
				break;
			default:
				image = imageGroups.get(0).big != null ? imageGroups.get(0).big : imageGroups.get(0).small;
				break;
			}
		}
		return image;
	}
	
	public String getPreferredImageUrl(int quality) {
		Image image = getPreferredImage(quality);
		return image != null ? image.getUrl() : null;
	}
	
	/**
	 * Returns null when no group exists for the source, and otherwise the group's small URL for
	 * quality 0 or its big URL for any other value; the int source is boxed to match the Integer
	 * keys.
	 */
	public String getImageUrl(int source, int quality) {
		String imageUrl = "";
		ImageGroup g = mImages.get(source);
		if (g != null) {
			switch (quality) {
			case 0:
				imageUrl = g.getSmallUrl();
				break;
			default:
				imageUrl = g.getBigUrl();
				break;
			}
		} else {
			imageUrl = null;
		}
		return imageUrl;
	}

	public int getImageCount() {
		return mImages.size();
	}
	
	public HashMap<Integer, ImageGroup> getImages() {
		return mImages;
	}

	public int getReviewCount() {
		return mReviews == null ? 0 : mReviews.size();
	}
	
	public void addReview(Review review) {
		mReviews.add(review);
	}
	
	public int getInternetPriceCount() {
		return mInternetPrices == null ? 0 : mInternetPrices.size();
	}

	public int getLocalPriceCount() {
		return mLocalPrices == null ? 0 : mLocalPrices.size();
	}

	/**
	 * Appends the price and keeps the cheapest one; on a tie the earlier price stays best because
	 * the comparison is strict.
	 */
	public void addInternetPrice(InternetPrice internetPrice) {
		mInternetPrices.add(internetPrice);
		if (mBestInternetPrice == null) {
			mBestInternetPrice = internetPrice;
		} else if (internetPrice.getPrice() < mBestInternetPrice.getPrice()) {
			mBestInternetPrice = internetPrice;
		}
	}

	/**
	 * Ignores null. Keeps the cheapest local price, where ties keep the earlier one, then files
	 * the price under its chain name, or its store name when there is no chain. The group is
	 * created with that name and logo on first use, so two stores of one chain share a single
	 * group.
	 */
	public void addLocalPrice(LocalPrice localPrice) {
		if (localPrice != null) {
			mLocalPrices.add(localPrice);
			if (mBestLocalPrice == null) {
				mBestLocalPrice = localPrice;
			} else if (localPrice.getPrice() < mBestLocalPrice.getPrice()) {
				mBestLocalPrice = localPrice;
			}
			// check if a LocalPriceGroup for this store (chain) already exists
			String key = localPrice.getStore().getName();
			String urlLogo = localPrice.getStore().getUrlLogo();
			if (localPrice.getStore().getChain() != null) {
				key = localPrice.getStore().getChain().getName();
				urlLogo = localPrice.getStore().getChain().getUrlLogo();
			}
			LocalPriceGroup lpg = mLocalPriceGroupHash.get(key);
			if (lpg == null) {
				lpg = new LocalPriceGroup(urlLogo, key);
				mLocalPriceGroupHash.put(key, lpg);
			}
			// add the price to the group
			lpg.add(localPrice);
		}
	}
	
	/**
	 * Replaces a user's earlier prices for the same store with the new one. Old prices leave the
	 * flat list, the best price is recomputed from what remains, the same removal runs on the
	 * store's group, whose best price is reset, and addLocalPrice then adds the new price. The
	 * recomputation must come first because addLocalPrice can only lower the best price. The new
	 * price needs a store, and also a user whenever the list holds a user's price for that store.
	 */
	public void addLocalPriceFromUser(LocalPrice localPrice) {
		removeDuplicatePriceFromArray(mLocalPrices, localPrice);
		mBestLocalPrice = null;
		for(LocalPrice lp : mLocalPrices) {
			if (mBestLocalPrice == null || lp.getPrice() < mBestLocalPrice.getPrice()) {
				mBestLocalPrice = lp;
			}
		}
		
		// The key is derived as in addLocalPrice, so the lookup finds the group the old prices
		// were filed under.
		String key = localPrice.getStore().getName();
		if (localPrice.getStore().getChain() != null) {
			key = localPrice.getStore().getChain().getName();
		}
		LocalPriceGroup lpg = mLocalPriceGroupHash.get(key);
		if (lpg != null) {
			removeDuplicatePriceFromArray(lpg.getPrices(), localPrice);
			lpg.resetBestPrice();
		}
		addLocalPrice(localPrice);
	}
	
	/**
	 * A match needs the same store id and the same user id; prices without a user are never
	 * removed, and remove deletes the first element equal to lp.
	 */
	private void removeDuplicatePriceFromArray(ArrayList<LocalPrice> array, LocalPrice localPrice) {
		// cloning LocalPrice array to avoid concurrent exception when removing from original array
		ArrayList<LocalPrice> arrayTmp = (ArrayList<LocalPrice>) array.clone();
		for(LocalPrice lp : arrayTmp) {
			// remove all prices sent by the user for the same store
			if (lp.getUser() != null && lp.getStore().getIdStore() == localPrice.getStore().getIdStore() &&
					lp.getUser().getIdUser() == localPrice.getUser().getIdUser()) {
				array.remove(lp);
			}
		}
	}
	
	public ArrayList<LocalPriceGroup> getLocalPriceGroups() {
		// return list of LocalPriceGroups, ordered by price
		ArrayList<LocalPriceGroup> array = new ArrayList<LocalPriceGroup>();
		
		// Collects the groups in HashMap order before sorting; every group needs a non-null best
		// price, since the comparator calls getPrice on it.
		Set<String> keys = mLocalPriceGroupHash.keySet();
		Iterator<String> iterator = keys.iterator();
		while(iterator.hasNext()) {
			array.add(mLocalPriceGroupHash.get(iterator.next()));
		}

		Comparator<LocalPriceGroup> c = new Comparator<LocalPriceGroup>() {
			public int compare (LocalPriceGroup lpg1, LocalPriceGroup lpg2) {
				return lpg1.getBestPrice().getPrice().compareTo(lpg2.getBestPrice().getPrice());
			}
		};
		Collections.sort(array, c);

		
		return array;
	}
	
	/**
	 * Unlike getLocalPriceGroups, the groups are written in HashMap iteration order, unsorted.
	 */
	public JSONArray getLocalPriceGroupsAsJSONArray() throws JSONException {
		JSONArray array = new JSONArray();
		Set<String> keys = mLocalPriceGroupHash.keySet();
		Iterator<String> iterator = keys.iterator();
		while(iterator.hasNext()) {
			array.put(mLocalPriceGroupHash.get(iterator.next()).toJSONObject());
		}
		return array;
	}
	
	public ArrayList<InternetPrice> getInternetPrices() {
		return mInternetPrices;
	}

	public ArrayList<LocalPrice> getLocalPrices() {
		return mLocalPrices;
	}

	/**
	 * Returns the first price for the store id in current list order, which the sort methods
	 * change, or null.
	 */
	public LocalPrice getLocalPriceByStoreId(int idStore) {
		LocalPrice localPrice = null;
		for(LocalPrice lp : mLocalPrices) {
			if (lp.getStore().getIdStore() == idStore) {
				localPrice = lp;
				break;
			}
		}
		return localPrice;
	}

	public ArrayList<Review> getReviews() {
		return mReviews;
	}

	public InternetPrice getInternetPrice(int i) {
		return mInternetPrices.get(i);
	}

	public LocalPrice getLocalPrice(int i) {
		return mLocalPrices.get(i);
	}

	public Review getReview(int i) {
		return mReviews.get(i);
	}
	
	/**
	 * Sorts the given list in place, newest first; with reverse true it is then flipped to oldest
	 * first. Returns the same list.
	 */
	public ArrayList<Post> sortDiscussionsByDate(ArrayList<Post> posts, boolean reverse) {
		Comparator<Post> c = new Comparator<Post>() {
			public int compare (Post r1, Post r2) {
				return r2.getDate().compareTo(r1.getDate());
			}
		};
		Collections.sort(posts, c); 
		if (reverse == true) {
			Collections.reverse(posts);
		}
		return posts;
	}
	
	/**
	 * Newest review first, sorted in place.
	 */
	public void sortReviewsByDate() {
		Comparator<Review> c = new Comparator<Review>() {
			public int compare (Review r1, Review r2) {
				return r2.getDate().compareTo(r1.getDate());
			}
		};
		Collections.sort(mReviews, c); 
	}
	
	/**
	 * Highest rating first, sorted in place.
	 */
	public void sortReviewsByRating() {
		Comparator<Review> c = new Comparator<Review>() {
			public int compare (Review r1, Review r2) {
				return r2.getRating().compareTo(r1.getRating());
			}
		};
		Collections.sort(mReviews, c); 
	}

	/**
	 * Cheapest first; Collections.sort is stable, so equal prices keep their relative order.
	 */
	public void sortInternetPricesByPrice() {
		Comparator<InternetPrice> c = new Comparator<InternetPrice>() {
			public int compare (InternetPrice p1, InternetPrice p2) {
				return p1.getPrice().compareTo(p2.getPrice());
			}
		};
		Collections.sort(mInternetPrices, c); 
	}

	public void sortLocalPricesByPrice() {
		Comparator<LocalPrice> c = new Comparator<LocalPrice>() {
			public int compare (LocalPrice p1, LocalPrice p2) {
				return p1.getPrice().compareTo(p2.getPrice());
			}
		};
		Collections.sort(mLocalPrices, c); 
	}

	/**
	 * Nearest first, sorted in place.
	 */
	public void sortLocalPricesByDistance() {
		Comparator<LocalPrice> c = new Comparator<LocalPrice>() {
			public int compare (LocalPrice p1, LocalPrice p2) {
				return p1.getDistance().compareTo(p2.getDistance());
			}
		};
		Collections.sort(mLocalPrices, c);
	}
	
	/**
	 * Sums the ratings as a float and divides by the count; with no reviews this is 0 divided by
	 * 0, which yields NaN instead of throwing.
	 */
	public float getReviewAverageRating() {
		float rating = 0;
		for(Review r : mReviews) {
			rating += r.getRating();
		}
		return rating / getReviewCount();
	}
	
	public LocalPrice getBestLocalPrice() {
		return mBestLocalPrice;
	}
	
	public boolean hasBestLocalPrice() {
		return mBestLocalPrice != null;
	}
	
	public InternetPrice getBestInternetPrice() {
		return mBestInternetPrice;
	}
	
	/**
	 * Returns 0 when no internet price has been added.
	 */
	public int getBestInternetPriceInCents() {
		return mBestInternetPrice != null ? mBestInternetPrice.getPriceInCents() : 0;
	}

	public Banner getBanner() {
		return mBanner;
	}
	
	public boolean hasBanner() {
		return mBanner != null;
	}

	public void setBanner(Banner banner) {
		this.mBanner = banner;
	}
	
	public Theme getTheme() {
		return mTheme;
	}
	
	public boolean hasTheme() {
		return mTheme != null;
	}
	
	/**
	 * A median of 0 or less counts as absent.
	 */
	public boolean hasMedianPrice() {
		return mMedianPrice > 0;
	}

	/**
	 * The currency code is fixed to EUR.
	 */
	public String getMedianPriceFormat() {
		return Price.getPriceFormat(mMedianPrice, "EUR");
	}
	
	/**
	 * Parses a product; ean and title are required and an absent one throws JSONException, while
	 * the other keys are optional. this() must run first because the add methods below append to
	 * the collections it creates.
	 */
	public Product(JSONObject json) throws JSONException {
		this();
		
		Image image;
		Review review;
		InternetPrice internetPrice;
		LocalPrice localPrice;
		Additive additive;
		
		setEan(json.getString(EAN));
		setTitle(json.getString(TITLE));
		if (json.has(REFERENCE)) setReference(json.getString(REFERENCE));
		if (json.has(COMPANY)) setCompany(json.getString(COMPANY));
		if (json.has(URL_PRODUCT)) setUrlProduct(json.getString(URL_PRODUCT));
		if (json.has(DESCRIPTION)) setDescription(json.getString(DESCRIPTION));
		if (json.has(CATEGORY)) setCategory(json.getString(CATEGORY));

		if (json.has(TIMESTAMP)) setTimestamp(json.getInt(TIMESTAMP));
		// Without a scan time the product is stamped with the parse time, so getScanTime returns a
		// stable value afterwards.
		if (json.has(SCANTIME)) {
			setScanTime(json.getLong(SCANTIME));
		} else {
			setScanTime(new Date().getTime());
		}
		if (json.has(USER)) {
			setUser(new User(json.getJSONObject(USER)));
		}
		
		// Entries go through addImage, so several images from one source collapse into one group.
		if (json.has(IMAGES)) {
			JSONArray jarray = json.getJSONArray(IMAGES);
			for(int i = 0; i < jarray.length(); i++) {
				image = new Image(jarray.getJSONObject(i));
				addImage(image);
			}
		}
		
		if (json.has(REVIEWS)) {
			JSONArray jarray = json.getJSONArray(REVIEWS);
			for(int i = 0; i < jarray.length(); i++) {
				review = new Review(jarray.getJSONObject(i));
				addReview(review);
			}
		}
		
		if (json.has(INTERNET_PRICES)) {
			JSONArray jarray = json.getJSONArray(INTERNET_PRICES);
			for(int i = 0; i < jarray.length(); i++) {
				internetPrice = new InternetPrice(jarray.getJSONObject(i));
				addInternetPrice(internetPrice);
			}
		}

		// Entries go through addLocalPrice, which also builds the chain and store groups and
		// tracks the best price.
		if (json.has(LOCAL_PRICES)) {
			JSONArray jarray = json.getJSONArray(LOCAL_PRICES);
			for(int i = 0; i < jarray.length(); i++) {
				localPrice = new LocalPrice(jarray.getJSONObject(i));
				addLocalPrice(localPrice);
			}
		}
		
		if (json.has(ADDITIVES)) {
			JSONArray jarray = json.getJSONArray(ADDITIVES);
			for(int i = 0; i < jarray.length(); i++) {
				// Additives arrive as codes and are resolved through the Beamy data helper; a code
				// for which it returns null is skipped.
				additive = Beamy.getInstance().getDataHelper().loadAdditive(jarray.getString(i));
				if (additive != null) {
					mAdditives.add(additive);				
				}
			}
		}

		// When meta is present all six counters are required; without it the no-arg defaults stay,
		// such as scanCount 1.
		if (json.has(META)) {
			JSONObject jmeta = json.getJSONObject(META);
			scanCount = jmeta.getInt(SCANS);
			favoriteCount = jmeta.getInt(FAVORITES);
			isFavorite = jmeta.getInt(IS_FAVORITE) > 0 ? true : false;
			voteUser = jmeta.getInt(VOTE_USER);
			voteUp = jmeta.getInt(VOTE_UP);
			voteDown = jmeta.getInt(VOTE_DOWN);
		}

		if (json.has(BANNER)) {
			mBanner = new Banner(json.getJSONObject(BANNER));
		}

		if (json.has(THEME)) {
			mTheme = new Theme(json.getJSONObject(THEME));
		}
		if (json.has(DISCUSSION_COUNT)) {
			// Read as text and parsed, so a non-numeric value throws NumberFormatException;
			// toJSONObject writes it as a string to match.
			mDiscussionCount = new Integer(json.getString(DISCUSSION_COUNT));
		}

		if (json.has(MEDIAN_PRICE)) {
			// Parsed from text the same way, so a non-numeric value throws NumberFormatException.
			mMedianPrice = new Float(json.getString(MEDIAN_PRICE));
		}
	}
	
	/**
	 * Writes every collection even when empty, and meta always; user, banner and theme only when
	 * set. When no scan time was set, getScanTime puts the current time.
	 */
	public JSONObject toJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(EAN, getEan());
		json.put(TITLE, getTitle());
		json.put(REFERENCE, getReference());
		json.put(COMPANY, getCompany());
		json.put(URL_PRODUCT, getUrlProduct());
		json.put(DESCRIPTION, getDescription());
		json.put(CATEGORY, getCategory());
		json.put(SCANTIME, getScanTime());
		json.put(TIMESTAMP, getTimestamp());
		if (getUser() != null) {
			json.put(USER, getUser().toJSONObjectLight());
		}

		// Each group writes its small image before its big one, the order in which addImage, on
		// reading back, assigns them to small and big.
		JSONArray jarray = new JSONArray();
		ImageGroup g;
		Collection<ImageGroup> c = mImages.values();
		Iterator<ImageGroup> iterator = c.iterator();
		while (iterator.hasNext()) {
			g = iterator.next();
			if (g.small != null) {
				jarray.put(g.small.toJSONObject());			
			}
			if (g.big != null) {
				jarray.put(g.big.toJSONObject());			
			}
		}
		json.put(IMAGES, jarray);

		jarray = new JSONArray();
		for(InternetPrice price : mInternetPrices) {
			jarray.put(price.toJSONObject());
		}
		json.put(INTERNET_PRICES, jarray);

		jarray = new JSONArray();
		for(LocalPrice localPrice : mLocalPrices) {
			jarray.put(localPrice.toJSONObject());
		}
		json.put(LOCAL_PRICES, jarray);

		jarray = new JSONArray();
		for(Review review : mReviews) {
			jarray.put(review.toJSONObject());
		}
		json.put(REVIEWS, jarray);
		
		jarray = new JSONArray();
		// Only the additive codes are written, the form the JSON constructor resolves through the
		// data helper.
		for(Additive additive : mAdditives) {
			jarray.put(additive.code);
		}
		json.put(ADDITIVES, jarray);
		
		JSONObject jmeta = new JSONObject();
		jmeta.put(SCANS, scanCount);
		jmeta.put(FAVORITES, favoriteCount);
		jmeta.put(IS_FAVORITE, isFavorite ? 1 : 0);
		jmeta.put(VOTE_USER, voteUser);
		jmeta.put(VOTE_UP, voteUp);
		jmeta.put(VOTE_DOWN, voteDown);
		json.put(META, jmeta);
		
		if (mBanner != null) {
			json.put(BANNER, mBanner.toJSONObject());
		}

		if (mTheme != null) {
			json.put(THEME, mTheme.toJSONObject());
		}
		// Written as strings because the constructor reads these two keys with getString.
		json.put(DISCUSSION_COUNT, String.valueOf(mDiscussionCount));
		json.put(MEDIAN_PRICE, String.valueOf(mMedianPrice));

		return json;
	}
}
