/*
 * Gson fills mText from the JSON field "text" of a keyword.
 */
package android.liqu.market.model;

import com.google.gson.annotations.SerializedName;

public class SearchKeyword {
    @SerializedName("text")
    public String mText;
}
