package android.liqu.market.model;

public class SearchKeyword {
    public String mText;
}
