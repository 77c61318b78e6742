package android.liqu.market.model;

/**
 * A search keyword the user has searched for.
 */
public class SearchHistory {
    public int mId;
    public int mType;
    public String mText;
    public String mExtra;
}
