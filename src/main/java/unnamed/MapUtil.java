/*
 * Builds a mutable map in the order of the pairs; a repeated key keeps its last value, and no
 * pairs give an empty map.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapUtil {

    public static Map<String, Object> of(KeyValue... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (KeyValue pair : pairs) map.put(pair.key, pair.value);
        return map;
    }
}
