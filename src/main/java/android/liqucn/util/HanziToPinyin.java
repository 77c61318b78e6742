package android.liqucn.util;

import android.icu.text.Transliterator;
import android.os.Build;

/**
 * Turns Chinese characters into pinyin (Latin letters without tone marks), so that Chinese names
 * sort among Latin ones. Uses ICU's "Han-Latin" transform (Android 10 and later); on older
 * systems the text stays as it is.
 */
public class HanziToPinyin {

    private static HanziToPinyin sInstance;

    private final Transliterator mTransliterator = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            ? Transliterator.getInstance("Han-Latin; Latin-ASCII") : null;

    public static synchronized HanziToPinyin getInstance() {
        if (sInstance == null) {
            sInstance = new HanziToPinyin();
        }
        return sInstance;
    }

    /** The sort key of a name: Chinese characters become pinyin syllables; null gives "". */
    public synchronized String convert2SortKey(String name) {
        if (StringUtil.isEmpty(name)) {
            return "";
        }
        return mTransliterator == null ? name : mTransliterator.transliterate(name);
    }
}
