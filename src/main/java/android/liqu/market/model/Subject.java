/*
 * List item with icon url, name and count; IItem's default compareTo ranks it equal to every item.
 */
package android.liqu.market.model;

public class Subject implements IItem {
    private static final long serialVersionUID = 1L;

    public String mIconUrl;
    public String mName;
    public int mNum;
}
