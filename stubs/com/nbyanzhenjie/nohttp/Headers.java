/*
 * Stand-in for the NoHttp HTTP client library, which no registry serves: a small working
 * replacement on HttpURLConnection with only the members this SDK calls.
 */
package com.nbyanzhenjie.nohttp;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Response headers by name, case-insensitive.
 */
public class Headers extends TreeMap<String, List<String>> {
    public Headers(Map<String, List<String>> fields) {
        super(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> e : fields.entrySet()) {
            if (e.getKey() != null) {
                put(e.getKey(), e.getValue());
            }
        }
    }
}
