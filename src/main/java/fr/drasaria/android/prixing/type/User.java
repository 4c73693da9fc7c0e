/*
 * Holds a user account profile read from a JSON object: identity, contact address, linked social
 * accounts, contribution counters, payment and bank details, and a last-updated timestamp. The
 * two-argument constructor reads most keys behind a has() check, so absent keys keep the field
 * defaults. toJSONObject writes the same keys back, with flags as 1 or 0 and the birth date as
 * yyyy-MM-dd, and the constructor parses both of these again. isUpToDate compares the timestamp
 * against one hour. forceRefresh zeroes the timestamp, and building with justUpdated true stamps
 * the current time instead.
 */
package fr.drasaria.android.prixing.type;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

    /**
     * Civility codes. UNDEFINED (-1) is also what the JSON constructor stores as the children
     * group when the children key is absent.
     */
    public static final int MADAME = 1;
    public static final int MONSIEUR = 2;
    public static final int MADEMOISELLE = 0;
    public static final int UNDEFINED = -1;
    private static final String TAG = "User";
    private static final boolean DEBUG = false;
    /**
     * JSON keys. Most are both read by the JSONObject constructor and written by toJSONObject, so
     * changing a value changes the accepted input and the produced output together.
     */
    private static final String MEMBER_SINCE = "member_since";
    private static final String STATS_SCANS = "stats_scans";
    private static final String REVIEWS_ADDED = "reviews_added";
    private static final String POSTS_ADDED = "posts_added";
    private static final String IMAGES_ADDED = "images_added";
    private static final String ERROR_REPPORTS_ADDED = "error_reports_added";
    private static final String PRICES_ADDED = "prices_added";
    private static final String SHOPS_ADDED = "shops_added";
    private static final String PRODUCTS_ADDED = "products_added";
    private static final String FULL_SCORE = "full_score";
    private static final String SCANS = "scans";
    private static final String ID_USER = "id_user";
    private static final String PICTURE_URL = "picture_url";
    private static final String FIRST_NAME = "first_name";
    private static final String LAST_NAME = "last_name";
    private static final String EMAIL = "email";
    private static final String BIRTHDATE = "birthdate";
    private static final String CHILDREN = "children";
    private static final String ADDRESS1 = "address1";
    private static final String ADDRESS2 = "address2";
    private static final String ZIP = "zip";
    private static final String CITY = "city";
    private static final String COUNTRY = "country";
    private static final String TELEPHONE = "telephone";
    private static final String HAS_PASSWORD = "has_password";
    private static final String NEWS_LETTER = "newsletter";
    private static final String PASSWORD_LENGTH = "pwl";
    private static final String TWITTER_NAME = "twitter_name";
    private static final String FACEBOOK_ACCESS_TOKEN = "facebook_access_token";
    private static final String TWITTER_TOKEN = "twitter_token";
    private static final String TWITTER_TOKEN_SECRET = "twitter_token_secret";
    private static final String FACEBOOK_ID = "facebook_id";
    private static final String FACEBOOK_NAME = "facebook_name";
    private static final String LAST_UPDATED = "last_updated";
    private static final String OFFERS = "offers";
    /**
     * 1000 * 60 * 60 = 3,600,000 ms. isUpToDate measures the time elapsed since mLastUpdated
     * against this value.
     */
    private static final long DELAY_BEFORE_REFRESH = 1000 * 60 * 60; // 1h
    private static final String BALANCE = "balance";
    private static final String CHECKS_DIGITS = "checks_digits";
    private static final String ACCOUNT_NUMBER = "account_number";
    private static final String BRANCH_CODE = "branch_code";
    private static final String BANK_CODE = "bank_code";
    private static final String PAYMENT_TYPE = "payment_type";
    private static final String EMAIL_PAYPAL = "email_paypal";
    private static final String EMAIL_CONFIRMED = "email_confirmed";
    private static final String ID = "id";
    private static final String SHOPELIA_ENABLED = "shopelia_enabled";
    /**
     * These four keys are public. In the constructor they are read with optString instead of
     * behind has() checks.
     */
    public static final String BANK_BIC = "sepa_bic";
    public static final String BANK_IBAN = "sepa_iban";
    public static final String BANK_OWNER = "sepa_name";
    public static final String BANK_ESTABLISHMENT = "sepa_bank";
    private String mEmailPaypal;
    private String mBankEstablishment;
    private String mBankIban;
    private String mBankBic;
    private String mBankOwner;
    private String mPaymentType;
    private String mCity;
    private String mZip;
    private String mTwitter;
    private boolean mEmailConfirmed;
    private int mChildrenGroup;
    private int mIdUser;
    private int mCivility;
    private String mEmail;
    private String mTwitterToken;
    private String mFacebookAccessToken;
    private String mPictureUrl;
    private String mFirstName;
    private String mLastName;
    private Date mBirthDate;
    private String mAddress1;
    private String mAddress2;
    private String mCountry;
    private String mTelephone;
    private boolean mNewsLetter;
    private boolean mOffers;
    private boolean mHasPassword;
    private int mPwl;
    private int mScans;
    private String mTwitterTokenSecret;
    /**
     * 0 means no linked id. clearFacebook resets it to 0, and toJSONObject writes the key only
     * when the value is positive.
     */
    private long mFacebookId = 0;
    private String mFacebookName;
    /**
     * Milliseconds since the epoch at the last refresh. 0 means never refreshed, which makes
     * isUpToDate return false.
     */
    private long mLastUpdated = 0L;
    private int mFullScore = 0;
    private String mMemberSince;
    private int mPricesAdded = 0;
    private int mShopsAdded = 0;
    private int mProductsAdded = 0;
    private int mErrorReportsAdded = 0;
    private int mImagesAdded = 0;
    private int mReviewsAdded = 0;
    private int mPostsAdded = 0;
    private String mStatsScans;
    private String mBankCode;
    private String mBranchCode;
    private String mAccountNumber;
    private String mChecksDigits;
    private int mBalance;
    private boolean mShopeliaEnabled;

    public User() {}

    public String getBankEstablishment() {
        return mBankEstablishment;
    }

    public void setBankEstablishment(String mBankEstablishment) {
        this.mBankEstablishment = mBankEstablishment;
    }

    public String getBankIban() {
        return mBankIban;
    }

    public void setBankIban(String mBankIban) {
        this.mBankIban = mBankIban;
    }

    public String getBankBic() {
        return mBankBic;
    }

    public void setBankBic(String mBankBic) {
        this.mBankBic = mBankBic;
    }

    public String getBankOwner() {
        return mBankOwner;
    }

    public void setBankOwner(String mBankOwner) {
        this.mBankOwner = mBankOwner;
    }

    public int getIdUser() {
        return mIdUser;
    }

    public void setIdUser(int idUser) {
        this.mIdUser = idUser;
    }

    public void setFirstName(String firstName) {
        this.mFirstName = firstName;
    }

    public void setLastName(String lastName) {
        this.mLastName = lastName;
    }

    public void setPictureUrl(String pictureUrl) {
        this.mPictureUrl = pictureUrl;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        this.mEmail = email;
    }

    public String getPictureUrl() {
        return mPictureUrl;
    }

    public Date getBirthDate() {
        return mBirthDate;
    }

    /**
     * mBirthDate must be set. The age is the elapsed milliseconds divided down to days and then by
     * 365, truncated. For example, 10,000 elapsed days give 10000 / 365 = 27.
     */
    public int getAge() {
        return (int) ((new Date().getTime() - mBirthDate.getTime()) / 1000 / 60 / 60 / 24 / 365);
    }

    /**
     * Display format, for example 05/03/1990. It returns null when no birth date is set, instead
     * of formatting.
     */
    public String getBirthDateFormat() {
        if (mBirthDate == null) {
            return null;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        return sdf.format(mBirthDate);
    }

    /**
     * Builds the yyyy-MM-dd text used in JSON, which is the same pattern the constructor parses.
     * birthDate must not be null. A new SimpleDateFormat is created on each call, so no formatter
     * instance is shared between calls.
     */
    public static String getBirthDateFormatApi(Date birthDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(birthDate);
    }

    /**
     * Null-guarded wrapper, so toJSONObject can call it when no birth date is set.
     */
    public String getBirthDateFormatApi() {
        if (mBirthDate == null) {
            return null;
        }
        return getBirthDateFormatApi(mBirthDate);
    }

    public void setBirthDate(Date birthDate) {
        this.mBirthDate = birthDate;
    }

    public int getChildrenGroup() {
        return mChildrenGroup;
    }

    public void setChildrenGroup(int children) {
        this.mChildrenGroup = children;
    }

    public String getAddress1() {
        return mAddress1;
    }

    public void setAddress1(String address1) {
        this.mAddress1 = address1;
    }

    public String getAddress2() {
        return mAddress2;
    }

    public void setAddress2(String address2) {
        this.mAddress2 = address2;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String city) {
        this.mCity = city;
    }

    public String getZip() {
        return mZip;
    }

    public void setZip(String zip) {
        this.mZip = zip;
    }

    public String getCountry() {
        return mCountry;
    }

    public void setCountry(String country) {
        this.mCountry = country;
    }

    public String getTelephone() {
        return mTelephone;
    }

    public void setTelephone(String telephone) {
        this.mTelephone = telephone;
    }

    public boolean isNewsLetter() {
        return mNewsLetter;
    }

    public void setNewsLetter(boolean newsLetter) {
        this.mNewsLetter = newsLetter;
    }

    public boolean isOffers() {
        return mOffers;
    }

    public void setOffers(boolean offers) {
        this.mOffers = offers;
    }

    public boolean isHasPassword() {
        return mHasPassword;
    }

    public void setHasPassword(boolean hasPassword) {
        this.mHasPassword = hasPassword;
    }

    public int getFullScore() {
        return mFullScore;
    }

    public void setFullScore(int fullScore) {
        this.mFullScore = fullScore;
    }

    public String getMemberSince() {
        return mMemberSince;
    }

    public void setMemberSince(String memberSince) {
        this.mMemberSince = memberSince;
    }

    public int getPricesAdded() {
        return mPricesAdded;
    }

    public void setPricesAdded(int pricesAdded) {
        this.mPricesAdded = pricesAdded;
    }

    public int getShopsAdded() {
        return mShopsAdded;
    }

    public void setShopsAdded(int shopsAdded) {
        this.mShopsAdded = shopsAdded;
    }

    public int getProductsAdded() {
        return mProductsAdded;
    }

    public void setProductsAdded(int productsAdded) {
        this.mProductsAdded = productsAdded;
    }

    public int getErrorReportsAdded() {
        return mErrorReportsAdded;
    }

    public void setErrorReportsAdded(int errorReportsAdded) {
        this.mErrorReportsAdded = errorReportsAdded;
    }

    public int getImagesAdded() {
        return mImagesAdded;
    }

    public void setImagesAdded(int imagesAdded) {
        this.mImagesAdded = imagesAdded;
    }

    public int getReviewsAdded() {
        return mReviewsAdded;
    }

    public void setReviewsAdded(int reviewsAdded) {
        this.mReviewsAdded = reviewsAdded;
    }

    public int getPostsAdded() {
        return mPostsAdded;
    }

    public void setPostsAdded(int postsAdded) {
        this.mPostsAdded = postsAdded;
    }

    public String getStatsScans() {
        return mStatsScans;
    }

    public void setStatsScans(String statsScans) {
        this.mStatsScans = statsScans;
    }

    public String getBankCode() {
        return mBankCode;
    }

    public void setBankCode(String bankCode) {
        this.mBankCode = bankCode;
    }

    public String getBranchCode() {
        return mBranchCode;
    }

    public void setBranchCode(String branchCode) {
        this.mBranchCode = branchCode;
    }

    public String getAccountNumber() {
        return mAccountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.mAccountNumber = accountNumber;
    }

    public String getChecksDigits() {
        return mChecksDigits;
    }

    public void setChecksDigits(String checksDigits) {
        this.mChecksDigits = checksDigits;
    }

    public String getEmailPaypal() {
        return mEmailPaypal;
    }

    public void setEmailPaypal(String paypalEmail) {
        this.mEmailPaypal = paypalEmail;
    }

    public String getPaymentType() {
        return mPaymentType;
    }

    /**
     * Tests only for null, so any non-null string counts as having a payment type.
     */
    public boolean hasPaymentType() {
        return mPaymentType != null;
    }

    public void setPaymentType(String paymentType) {
        this.mPaymentType = paymentType;
    }

    public boolean hasConfirmedEmail() {
        return mEmailConfirmed;
    }

    public void setEmailConfirmed(boolean emailConfirmation) {
        this.mEmailConfirmed = emailConfirmation;
    }

    public int getBalance() {
        return mBalance;
    }

    public void setBalance(int balance) {
        this.mBalance = balance;
    }

    public int getPwl() {
        return mPwl;
    }

    public void setPwl(int pwl) {
        this.mPwl = pwl;
    }

    public int getScans() {
        return mScans;
    }

    public void setScans(int scans) {
        this.mScans = scans;
    }

    public String getTwitterToken() {
        return mTwitterToken;
    }

    public void setTwitterToken(String token) {
        this.mTwitterToken = token;
    }

    public String getTwitterTokenSecret() {
        return mTwitterTokenSecret;
    }

    public void setTwitterTokenSecret(String tokenSecret) {
        this.mTwitterTokenSecret = tokenSecret;
    }

    public String getTwitterName() {
        return mTwitter;
    }

    public void setTwitter(String twitter) {
        this.mTwitter = twitter;
    }

    public String getFacebookAccessToken() {
        return mFacebookAccessToken;
    }

    public void setFacebookAccessToken(String facebookAccessToken) {
        this.mFacebookAccessToken = facebookAccessToken;
    }

    public long getFacebookId() {
        return mFacebookId;
    }

    public void setFacebookId(long l) {
        this.mFacebookId = l;
    }

    public void setFacebookName(String facebookName) {
        this.mFacebookName = facebookName;
    }

    public String getFacebookName() {
        return mFacebookName;
    }

    /**
     * Resets only the id and the access token. The stored name is left as it is.
     */
    public void clearFacebook() {
        setFacebookId(0);
        setFacebookAccessToken(null);
    }

    /**
     * Clears the Twitter name together with both tokens, so no token pair stays behind without an
     * account.
     */
    public void clearTwitter() {
        setTwitter(null);
        setTwitterToken(null);
        setTwitterTokenSecret(null);
    }

    /**
     * Sets the token and the secret together, in that order. The Twitter name is not changed.
     */
    public void setTwitterTokens(String token, String tokenSecret) {
        setTwitterToken(token);
        setTwitterTokenSecret(tokenSecret);
    }

    /**
     * Passes justUpdated as false, so any stored last_updated value in the JSON is kept rather
     * than replaced by the current time.
     */
    public User(JSONObject user) throws JSONException {
        this(user, false);
    }

    /**
     * Builds a placeholder user that has only an id of 1 and a picture URL. All other fields keep
     * their defaults.
     */
    public static User getAnonymousUser() {
        User user = new User();
        user.setIdUser(1);
        user.setPictureUrl("https://www.pricecompare.example/img/logo.png");
        return user;
    }

    /**
     * Depends only on the id, so any user parsed with an id of 1 is also reported as anonymous.
     */
    public boolean isAnonymous() {
        return this.mIdUser == 1;
    }

    public boolean isAllowedToUseShopelia() {
        return mShopeliaEnabled;
    }

    /**
     * Fills the fields from a JSON object. A missing optional key leaves the field at its default.
     * A key that is present but holds the wrong type makes the getter throw JSONException, which
     * aborts the whole construction.
     */
    public User(JSONObject user, boolean justUpdated) throws JSONException {

        this();
        // The id is read from id_user, and from id when id_user is absent. If neither key exists,
        // getInt throws and no User is created.
        if (user.has(ID_USER)) {
            setIdUser(user.getInt(ID_USER));
        } else {
            setIdUser(user.getInt(ID));
        }
        if (user.has(PICTURE_URL)) {
            setPictureUrl(user.getString(PICTURE_URL));
        }
        if (user.has(FIRST_NAME)) {
            setFirstName(user.getString(FIRST_NAME));
        }
        if (user.has(LAST_NAME)) {
            setLastName(user.getString(LAST_NAME));
        }
        if (user.has(EMAIL)) {
            setEmail(user.getString(EMAIL));
        }
        if (user.has(TWITTER_NAME)) {
            setTwitter(user.getString(TWITTER_NAME));
        }
        if (user.has(TWITTER_TOKEN)) {
            setTwitterToken(user.getString(TWITTER_TOKEN));
        }
        if (user.has(TWITTER_TOKEN_SECRET)) {
            setTwitterTokenSecret(user.getString(TWITTER_TOKEN_SECRET));
        }
        if (user.has(FACEBOOK_ACCESS_TOKEN)) {
            setFacebookAccessToken(user.getString(FACEBOOK_ACCESS_TOKEN));
        }
        if (user.has(FACEBOOK_ID)) {
            setFacebookId(user.getLong(FACEBOOK_ID));
        }
        if (user.has(FACEBOOK_NAME)) {
            setFacebookName(user.getString(FACEBOOK_NAME));
        }
        if (user.has(PASSWORD_LENGTH)) {
            setPwl(user.getInt(PASSWORD_LENGTH));
        }
        // With justUpdated true the timestamp becomes the current time, so isUpToDate stays true
        // for an hour. Otherwise a stored value is restored, so a cached copy keeps aging from its
        // original fetch.
        if (justUpdated) {
            mLastUpdated = new Date().getTime();
        } else {
            if (user.has(LAST_UPDATED)) {
                mLastUpdated = user.getLong(LAST_UPDATED);
            }
        }

        // Parses the same yyyy-MM-dd pattern that getBirthDateFormatApi writes. Unparseable text
        // leaves the birth date null instead of throwing.
        if (user.has(BIRTHDATE)) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                setBirthDate(sdf.parse(user.getString(BIRTHDATE)));
            } catch (ParseException e) {
                mBirthDate = null;
            }
        }

        // Unlike the other fields, an absent key is stored explicitly as UNDEFINED rather than
        // left at 0.
        if (user.has(CHILDREN)) {
            setChildrenGroup(user.getInt(CHILDREN));
        } else {
            setChildrenGroup(UNDEFINED);
        }

        if (user.has(ADDRESS1)) {
            setAddress1(user.getString(ADDRESS1));
        }
        if (user.has(ADDRESS2)) {
            setAddress2(user.getString(ADDRESS2));
        }
        if (user.has(ZIP)) {
            setZip(user.getString(ZIP));
        }
        if (user.has(CITY)) {
            setCity(user.getString(CITY));
        }
        if (user.has(COUNTRY)) {
            setCountry(user.getString(COUNTRY));
        }
        if (user.has(TELEPHONE)) {
            setTelephone(user.getString(TELEPHONE));
        }
        // Flags arrive as integers, and only the value 1 counts as true. For example, 2 and 0 both
        // become false, which matches toJSONObject writing 1 or 0.
        if (user.has(NEWS_LETTER)) {
            setNewsLetter(user.getInt(NEWS_LETTER) == 1);
        }
        if (user.has(OFFERS)) {
            setOffers(user.getInt(OFFERS) == 1);
        }
        if (user.has(HAS_PASSWORD)) {
            setHasPassword(user.getInt(HAS_PASSWORD) == 1);
        }
        if (user.has(SCANS)) {
            setScans(user.getInt(SCANS));
        }
        if (user.has(FULL_SCORE)) {
            setFullScore(user.getInt(FULL_SCORE));
        }
        if (user.has(MEMBER_SINCE)) {
            setMemberSince(user.getString(MEMBER_SINCE));
        }
        if (user.has(PRICES_ADDED)) {
            setPricesAdded(user.getInt(PRICES_ADDED));
        }
        if (user.has(SHOPS_ADDED)) {
            setShopsAdded(user.getInt(SHOPS_ADDED));
        }
        if (user.has(PRODUCTS_ADDED)) {
            setProductsAdded(user.getInt(PRODUCTS_ADDED));
        }
        if (user.has(ERROR_REPPORTS_ADDED)) {
            setErrorReportsAdded(user.getInt(ERROR_REPPORTS_ADDED));
        }
        if (user.has(IMAGES_ADDED)) {
            setImagesAdded(user.getInt(IMAGES_ADDED));
        }
        if (user.has(REVIEWS_ADDED)) {
            setReviewsAdded(user.getInt(REVIEWS_ADDED));
        }
        if (user.has(POSTS_ADDED)) {
            setPostsAdded(user.getInt(POSTS_ADDED));
        }
        if (user.has(STATS_SCANS)) {
            setStatsScans(user.getString(STATS_SCANS));
        }

        if (user.has(BANK_CODE)) {
            setBankCode(user.getString(BANK_CODE));
        }

        if (user.has(BRANCH_CODE)) {
            setBranchCode(user.getString(BRANCH_CODE));
        }

        if (user.has(ACCOUNT_NUMBER)) {
            setAccountNumber(user.getString(ACCOUNT_NUMBER));
        }

        if (user.has(CHECKS_DIGITS)) {
            setChecksDigits(user.getString(CHECKS_DIGITS));
        }

        if (user.has(EMAIL_PAYPAL)) {
            setEmailPaypal(user.getString(EMAIL_PAYPAL));
        }
        if (user.has(PAYMENT_TYPE)) {
            setPaymentType(user.getString(PAYMENT_TYPE));
        }

        if (user.has(EMAIL_CONFIRMED)) {
            setEmailConfirmed(user.getInt(EMAIL_CONFIRMED) == 1);
        }

        // Balance and the shopelia_enabled flag are assigned to their fields directly, because no
        // setter exists for the flag.
        if (user.has(BALANCE)) {
            mBalance = user.getInt(BALANCE);
        }

        if (user.has(SHOPELIA_ENABLED)) {
            mShopeliaEnabled = user.getInt(SHOPELIA_ENABLED) == 1;
        }

        // These run whether or not the keys exist. optString supplies its default for a missing
        // key, so any earlier value in these fields is always replaced.
        setBankBic(user.optString(BANK_BIC));
        setBankEstablishment(user.optString(BANK_ESTABLISHMENT));
        setBankIban(user.optString(BANK_IBAN));
        setBankOwner(user.optString(BANK_OWNER));

    }

    /**
     * Reduced form that carries only the id and the picture URL.
     */
    public JSONObject toJSONObjectLight() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put(ID_USER, getIdUser());
        jo.put(PICTURE_URL, getPictureUrl());
        return jo;
    }

    /**
     * Writes every field under the keys the constructor reads. On Android, put with a null value
     * stores no mapping, so unset string fields are simply absent from the result.
     */
    public JSONObject toJSONObject() throws JSONException {

        JSONObject user = new JSONObject();
        user.put(ID_USER, getIdUser());
        user.put(PICTURE_URL, getPictureUrl());
        user.put(FIRST_NAME, getFirstName());
        user.put(LAST_NAME, getLastName());
        user.put(EMAIL, getEmail());
        // A null birth date leaves the key out. Otherwise the constructor's parse accepts the
        // written text.
        user.put(BIRTHDATE, getBirthDateFormatApi());
        user.put(CHILDREN, getChildrenGroup());
        user.put(ADDRESS1, getAddress1());
        user.put(ADDRESS2, getAddress2());
        user.put(ZIP, getZip());
        user.put(CITY, getCity());
        user.put(COUNTRY, getCountry());
        user.put(TELEPHONE, getTelephone());
        user.put(NEWS_LETTER, isNewsLetter() ? 1 : 0);
        user.put(OFFERS, isOffers() ? 1 : 0);
        user.put(HAS_PASSWORD, isHasPassword() ? 1 : 0);
        // Scans, Facebook id, password length and timestamp are written only when positive. When
        // they are absent the constructor leaves the defaults, so a zero value still comes back as
        // 0.
        if (getScans() > 0) {
            user.put(SCANS, getScans());
        }
        user.put(TWITTER_NAME, getTwitterName());
        user.put(TWITTER_TOKEN, getTwitterToken());
        user.put(TWITTER_TOKEN_SECRET, getTwitterTokenSecret());
        user.put(FACEBOOK_ACCESS_TOKEN, getFacebookAccessToken());
        if (getFacebookId() > 0) {
            user.put(FACEBOOK_ID, getFacebookId());
        }
        user.put(FACEBOOK_NAME, getFacebookName());
        if (getPwl() > 0) {
            user.put(PASSWORD_LENGTH, getPwl());
        }
        if (mLastUpdated > 0) {
            user.put(LAST_UPDATED, mLastUpdated);
        }
        user.put(FULL_SCORE, getFullScore());
        user.put(MEMBER_SINCE, getMemberSince());
        user.put(PRICES_ADDED, getPricesAdded());
        user.put(SHOPS_ADDED, getShopsAdded());
        user.put(PRODUCTS_ADDED, getProductsAdded());
        user.put(ERROR_REPPORTS_ADDED, getErrorReportsAdded());
        user.put(IMAGES_ADDED, getImagesAdded());
        user.put(REVIEWS_ADDED, getReviewsAdded());
        user.put(POSTS_ADDED, getPostsAdded());
        user.put(STATS_SCANS, getStatsScans());
        user.put(BANK_CODE, getBankCode());
        user.put(BRANCH_CODE, getBranchCode());
        user.put(ACCOUNT_NUMBER, getAccountNumber());
        user.put(CHECKS_DIGITS, getChecksDigits());
        user.put(EMAIL_PAYPAL, getEmailPaypal());
        user.put(PAYMENT_TYPE, getPaymentType());
        user.put(EMAIL_CONFIRMED, hasConfirmedEmail() ? 1 : 0);
        user.put(BALANCE, mBalance);
        user.put(SHOPELIA_ENABLED, mShopeliaEnabled ? 1 : 0);
        // putOpt skips a null owner. The three bank keys after it use put, which also stores
        // nothing for null.
        user.putOpt(BANK_OWNER, getBankOwner());
        user.put(BANK_ESTABLISHMENT, getBankEstablishment());
        user.put(BANK_IBAN, getBankIban());
        user.put(BANK_BIC, getBankBic());

        return user;
    }

    /**
     * Fresh means less than one hour has elapsed. For example, a timestamp 30 minutes old gives
     * 1,800,000 < 3,600,000, so the result is true. A timestamp of 0 gives a difference of the
     * whole epoch time, so the result is false.
     */
    public boolean isUpToDate() {
        return (new Date().getTime() - mLastUpdated < DELAY_BEFORE_REFRESH);
    }

    /**
     * Zeroing the timestamp makes the next isUpToDate call return false. It also stops
     * toJSONObject from writing last_updated.
     */
    public void forceRefresh() {
        mLastUpdated = 0;
    }

    /**
     * Returns the same flag as isHasPassword.
     */
    public boolean hasPassword() {
        return mHasPassword;
    }
}
