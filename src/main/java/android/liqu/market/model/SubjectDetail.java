/*
 * Plain holder of one list of App objects, with no other state.
 */
package android.liqu.market.model;

import java.util.List;

public class SubjectDetail {
    public List<App> mAppList;
}
