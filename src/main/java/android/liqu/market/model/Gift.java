/*
 * Plain holder of a gift's icon url, title, end date, percent and code.
 */
package android.liqu.market.model;

public class Gift {
    public String mIconUrl;
    public String mTitle;
    public String mDateEnd;
    public int mPercent;
    public String mReceivedCode;
}
