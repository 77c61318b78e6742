/*
 * Plain model holding only an int id and a package name.
 */
package android.liqu.market.model;

public class Favorite {
    public int mId;
    public String mPackageName;
}
