/*
 * Callback for SDK outcomes: an int code plus a string map of details.
 */
package com.belsano.helper;

import java.util.HashMap;
import java.util.Map;

/**
 * SDK 结果回调，结果码见 BELSANO
 */
public interface NBResult {
    Map<String, String> DEFAULT_RESULT = new HashMap<>();

    void onResult(int code, Map<String, String> result);
}
