package com.belsano.helper;

import org.json.JSONObject;

/**
 * HTTP 请求结果，参数为 {code, msg, data}
 */
public interface NBHTTPResult {
    void onSuccess(JSONObject jsonObject);

    void onFailed(JSONObject jsonObject);
}
