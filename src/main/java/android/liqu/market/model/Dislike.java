/*
 * Plain model holding only an int id and a package name.
 */
package android.liqu.market.model;

public class Dislike {
    public int mId;
    public String mPackageName;
}
