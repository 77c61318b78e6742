package android.liqucn.util.codec;

import android.content.Context;
import android.content.res.Resources;

/**
 * dp to px conversion. Constructing it takes the density of the given context's screen for all
 * later conversions; before that the system density is used.
 */
public class DensityUtil {

    private static float sDensity = Resources.getSystem().getDisplayMetrics().density;

    public DensityUtil(Context context) {
        sDensity = context.getResources().getDisplayMetrics().density;
    }

    /** dp in px, rounded to the nearest pixel. */
    public static int dip2px(float dp) {
        return (int) (dp * sDensity + 0.5f);
    }
}
