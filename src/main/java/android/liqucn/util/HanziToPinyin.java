package android.liqucn.util;

import android.icu.text.Transliterator;
import android.os.Build;

/**
 * Turns Chinese characters into their pinyin (Latin letters without tone marks), so that Chinese
 * names sort among Latin ones. Uses the platform's ICU "Han-Latin" transform (Android 10 and
 * later); on older systems the text is returned as it is.
 */
public class HanziToPinyin {

    private static HanziToPinyin sInstance;

    private Transliterator mTransliterator;
    private boolean mLoaded;

    public static synchronized HanziToPinyin getInstance() {
        if (sInstance == null) {
            sInstance = new HanziToPinyin();
        }
        return sInstance;
    }

    /**
     * The sort key of a name: Chinese characters become pinyin syllables (separated by spaces),
     * everything else stays. Null gives "".
     */
    public synchronized String convert2SortKey(String name) {
        if (StringUtil.isEmpty(name)) {
            return "";
        }
        Transliterator t = getTransliterator();
        return t == null ? name : t.transliterate(name);
    }

    private Transliterator getTransliterator() {
        if (!mLoaded) {
            mLoaded = true;
            if (Build.VERSION.SDK_INT >= 29) {
                try {
                    mTransliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");
                } catch (Throwable e) {
                    LQLog.logW("HanziToPinyin: no Han-Latin transform", e);
                }
            }
        }
        return mTransliterator;
    }
}
