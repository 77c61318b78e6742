package android.liqucn.util;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.List;

/**
 * JSON through Gson. Parse errors are passed on to the caller (ApiResponse retries on them).
 */
public class JsonUtil {

    private static final Gson sGson = new Gson();

    public static <T> T fromJson(String json, Class<T> cls) {
        return sGson.fromJson(json, cls);
    }

    /** json as a list; type is the list's type, e.g. new TypeToken&lt;ArrayList&lt;X&gt;&gt;(){}.getType(). */
    public static <T> List<T> fromJsonToList(String json, Type type) {
        return sGson.fromJson(json, type);
    }

    public static String toJson(Object o) {
        return sGson.toJson(o);
    }
}
