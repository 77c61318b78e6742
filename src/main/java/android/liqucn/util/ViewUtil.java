package android.liqucn.util;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * View setters that do nothing when the view is null.
 */
public class ViewUtil {

    public static void setText(TextView view, CharSequence text) {
        if (view != null) {
            view.setText(text);
        }
    }

    /** Sets the text of a string resource. */
    public static void setText(TextView view, int resId) {
        if (view != null) {
            view.setText(resId);
        }
    }

    public static void setViewVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    public static void setProgress(ProgressBar bar, int progress) {
        if (bar != null) {
            bar.setProgress(progress);
        }
    }
}
