/*
 * Models a post with its author, content, date, votes and follow state, and maps it to and from
 * JSON. Both constructors route every field through the setters. As a result, the date is always
 * held twice: as a Date for display and as a "yyyy-MM-dd" string that toJSONObject writes back.
 * The two setDate overloads keep those two forms in step.
 */
package fr.drasaria.beamy.type;

import fr.drasaria.util.Helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Post {
    public static final String TAG = "Post";

    public final static boolean DEBUG = false;

    private static final String ID_PARENT = "id_parent";
    private static final String USER = "user";
    private static final String ID = "id";
    private static final String CONTENT = "content";
    private static final String VOTE = "vote";
    private static final String FOLLOW = "follow";
    private static final String NB_FOLLOWERS = "nb_followers";
    private static final String DATE = "date";

    private User mUser;
    private int mId = 0;
    private int mIdParent = 0;
    private String mContent;
    private Date mDate;
    private String mDateString;
    private int mVote = 0;
    private boolean mFollow = false;
    private int mNbFollowers = 0;

    public Post(User user, String content, Date date, int id, int idParent, int vote, boolean follow, int nb_followers) {
        setUser(user);
        setId(id);
        setIdParent(idParent);
        setContent(content);
        setDate(date);
        setVote(vote);
        setFollow(follow);
        setNbFollowers(nb_followers);
    }

    /**
     * The user, id and parent id keys are optional and keep their defaults (null user, zero ids)
     * when absent. Every other key is required, and a missing or mistyped one makes the org.json
     * getter throw JSONException.
     */
    public Post(JSONObject json) throws JSONException {
        if (json.has(USER))
            setUser(new User(json.getJSONObject(USER)));
        if (json.has(ID))
            setId(json.getInt(ID));
        if (json.has(ID_PARENT))
            setIdParent(json.getInt(ID_PARENT));
        setContent(json.getString(CONTENT));
        setDate(json.getString(DATE));
        setVote(json.getInt(VOTE));
        setFollow(json.getBoolean(FOLLOW));
        setNbFollowers(json.getInt(NB_FOLLOWERS));
    }

    public User getUser() {
        return mUser;
    }

    public void setUser(User user) {
        mUser = user;
    }

    public Date getDate() {
        return mDate;
    }

    public String getRelativeDateFormat() {
        return Helper.buildRelativeDate(mDate);
    }

    /**
     * The text is stored unchanged for serialization, while the Date is parsed from it.
     * DateFormat.parse reads only a leading match, so "2010-08-23T10:00" yields midnight of that
     * day, yet the stored string keeps the time part. Text that does not start with a date becomes
     * a JSONException, so the JSON constructor reports one failure type.
     */
    public void setDate(String date) throws JSONException {
        // 2010-08-23
        mDateString = date;
        SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd");
        try {
            mDate = curFormater.parse(date);
        } catch (ParseException e) {
            throw new JSONException("Impossible to parse date from review");
        }
    }

    /**
     * Derives the string form so toJSONObject writes the same shape the String overload reads. The
     * time of day is dropped, so a JSON round trip lands on midnight in the default time zone.
     */
    public void setDate(Date date) {
        // 2010-08-23
        mDate = date;
        SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd");
        mDateString = curFormater.format(mDate);
    }

    /**
     * Treats the epoch as the no-date marker: an instant at or before 1970-01-01T00:00Z counts as
     * absent.
     */
    public boolean hasDate() {
        return mDate.getTime() > 0;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        mContent = content;
    }

    public void setId(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    public void setIdParent(int idParent) {
        mIdParent = idParent;
    }

    public int getIdParent() {
        return mIdParent;
    }

    public int getVote() {
        return mVote;
    }

    public void setVote(int vote) {
        this.mVote = vote;
    }

    public boolean isFollow() {
        return mFollow;
    }

    public void setFollow(boolean follow) {
        this.mFollow = follow;
    }

    public int getNbFollowers() {
        return mNbFollowers;
    }

    public void setNbFollowers(int nbFollowers) {
        this.mNbFollowers = nbFollowers;
    }


    /**
     * The id and id_parent fields are always written, even when zero, although the JSON
     * constructor treats them as optional. The user is written in its light form and left out when
     * null.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(DATE, mDateString);
        json.put(CONTENT, getContent());
        if (getUser() != null)
            json.put(USER, getUser().toJSONObjectLight());
        json.put(ID, getId());
        json.put(ID_PARENT, getIdParent());
        json.put(VOTE, getVote());
        json.put(FOLLOW, isFollow());
        json.put(NB_FOLLOWERS, getNbFollowers());

        return json;
    }
}
