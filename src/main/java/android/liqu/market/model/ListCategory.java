package android.liqu.market.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * The filters of an app list: two category levels and the sort orders.
 */
public class ListCategory implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("cat1")
    public List<Category> mCategoryList1;
    @SerializedName("cat2")
    public List<Category> mCategoryList2;
    @SerializedName("sort")
    public List<Category> mCategorySortList;
}
