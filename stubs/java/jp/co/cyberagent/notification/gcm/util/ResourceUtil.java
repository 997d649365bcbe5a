/*
 * Small working replacement for the push-notification SDK's ResourceUtil
 * (jp.co.cyberagent.notification.gcm), which no registry serves: the app's resources of one type
 * (the fields of its R class), by name.
 */
package jp.co.cyberagent.notification.gcm.util;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public final class ResourceUtil {

    private ResourceUtil() {
    }

    /** The resource ids of the type ("drawable", "string", ...) by name; empty when there is none. */
    public static Map<String, Integer> getResource(Context context, String type) {
        Map<String, Integer> ids = new HashMap<String, Integer>();
        try {
            Class<?> r = Class.forName(context.getPackageName() + ".R$" + type, true, context.getClassLoader());
            for (Field field : r.getFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == int.class) {
                    ids.put(field.getName(), field.getInt(null));
                }
            }
        } catch (ClassNotFoundException | IllegalAccessException e) {
            // no resources of this type
        }
        return ids;
    }
}
