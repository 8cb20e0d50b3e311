/*
 * Wraps a NoHttp request queue and download queue behind a lazily created singleton, and adds the
 * SDK's signed common parameters and server-code handling. init must run before any request,
 * because it creates both queues and stores the context that the static parameter builders and
 * dialogs read. A POST response is folded into a code, msg and data object and routed by code: 200
 * goes to onSuccess and may trigger a delayed notice, 887 runs a captcha and resends, 888 and 889
 * show the message, and all else fails. Notice URLs get the common parameters packed into a Base64
 * auth_token by getUrlBase64.
 */
package com.belsano.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.View;

import com.belsano.helper.HumanVerification;
import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.utils.GetResourceIDUtils;
import com.belsano.helper.utils.NBUtils;
import com.belsano.ui.data.NBNotify;
import com.belsano.ui.dialog.PromptDialog;
import com.belsano.ui.toast.ToastUtil;
import com.nbyanzhenjie.nohttp.Logger;
import com.nbyanzhenjie.nohttp.NoHttp;
import com.nbyanzhenjie.nohttp.OkHttpNetworkExecutor;
import com.nbyanzhenjie.nohttp.RequestMethod;
import com.nbyanzhenjie.nohttp.download.DownloadListener;
import com.nbyanzhenjie.nohttp.download.DownloadQueue;
import com.nbyanzhenjie.nohttp.download.DownloadRequest;
import com.nbyanzhenjie.nohttp.rest.OnResponseListener;
import com.nbyanzhenjie.nohttp.rest.Request;
import com.nbyanzhenjie.nohttp.rest.RequestQueue;
import com.nbyanzhenjie.nohttp.rest.Response;
import com.nbyanzhenjie.nohttp.rest.StringRequest;

import java.net.URLEncoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * HTTP 请求数据，及处理数据
 */
class NBHTTP {

    private static final String TAG = "NBHTTP";
    private static NBHTTP sInstance;
    /**
     * Static so that the static getCommonReqParams can read it; set by init, and showNotify casts
     * it to Activity.
     */
    private static Context sContext;
    private RequestQueue mRequestQueue;
    private DownloadQueue mDownloadQueue;

    private NBHTTP() {
    }

    /**
     * Both null checks run inside the outer lock, so every caller gets the same instance and only
     * the first call creates it.
     */
    protected static NBHTTP getInstance() {
        synchronized (NBHTTP.class) {
            if (sInstance == null) {
                synchronized (NBHTTP.class) {
                    if (sInstance == null)
                        sInstance = new NBHTTP();
                }
            }
            return sInstance;
        }
    }

    /**
     * Assigns the static context through the instance. It must precede any getJsonRequest, post or
     * download call, since both queues stay null until here.
     */
    protected void init(Context mContext) {
        this.sContext = mContext;
        Logger.setDebug(ConstNB.HTTP_DEBUG);
        Logger.setTag(TAG);
        // 请求队列
        NoHttp.initialize(sContext,
                new NoHttp.Config().setNetworkExecutor(new OkHttpNetworkExecutor()).setConnectTimeout(ConstNB.HTTP_CONNECT_TIMEOUT).setReadTimeout(ConstNB.HTTP_READ_TIMEOUT));
        mRequestQueue = NoHttp.newRequestQueue(ConstNB.HTTP_THREAD_POOL_SIZE);
        mDownloadQueue = NoHttp.newDownloadQueue();
    }

    /**
     * Fills the caller's map in place, signs it and returns that same map. Entries already
     * present, including a sign from an earlier call, are part of what getSign hashes, and time is
     * refreshed to the current second on every call.
     */
    protected static Map<String, String> getCommonReqParams(Map<String, String> params) {
        params.put("game_id", ConstNB.GAME_ID);
        params.put("pf_key",  ConstSDK.PF_KEY_TO_BELSANO);
        params.put("sdk_ver", ConstNB.VERSION);
        params.put("game_ver", NBUtils.getVersion(sContext));
        params.put("bundle_id", NBUtils.getBundleID(sContext));
        params.put("plat", "android");
        params.put("chid", NBUtils.getCHID(sContext));
        params.put("udid", ConstSDK.UDID);
        params.put("time", "" + NBUtils.currentTimeStampSec());
        params.put("imei1", ConstSDK.IMEI_1);
        params.put("imei2", ConstSDK.IMEI_2);
        params.put("ua", ConstSDK.UA);
        params.put("mac", ConstSDK.MAC_ID);
        params.put("meid", ConstSDK.MEID);
        params.put("uuid", ConstSDK.UUID);
        params.put("android_id", ConstSDK.ANDROID_ID);
        params.put("oaid", NBMsa.getOAID(sContext));
        params.put("cmtoken", NB.getInstance().getNBToken());
        params.put("cmuid", NB.getInstance().getPFUid());

        if (ConstNB.IS_DEBUG_MODEL) {
            params.put("debug", "1");
        }
        params.put("sign", getSign(params));
        return params;
    }

    /**
     * Adds the same fields as the one-argument form. With resign true the old sign is dropped
     * before hashing, as the captcha retry in post needs, because that map may already carry a
     * sign from its earlier request.
     */
    protected static Map<String, String> getCommonReqParams(Map<String, String> params, boolean resign) {
        params.put("game_id", ConstNB.GAME_ID);
        params.put("pf_key",  ConstSDK.PF_KEY_TO_BELSANO);
        params.put("sdk_ver", ConstNB.VERSION);
        params.put("game_ver", NBUtils.getVersion(sContext));
        params.put("bundle_id", NBUtils.getBundleID(sContext));
        params.put("plat", "android");
        params.put("chid", NBUtils.getCHID(sContext));
        params.put("udid", ConstSDK.UDID);
        params.put("time", "" + NBUtils.currentTimeStampSec());
        params.put("imei1", ConstSDK.IMEI_1);
        params.put("imei2", ConstSDK.IMEI_2);
        params.put("ua", ConstSDK.UA);
        params.put("mac", ConstSDK.MAC_ID);
        params.put("meid", ConstSDK.MEID);
        params.put("uuid", ConstSDK.UUID);
        params.put("android_id", ConstSDK.ANDROID_ID);
        params.put("oaid", NBMsa.getOAID(sContext));
        params.put("cmtoken", NB.getInstance().getNBToken());
        params.put("cmuid", NB.getInstance().getPFUid());

        if (ConstNB.IS_DEBUG_MODEL) {
            params.put("debug", "1");
        }

        if (resign)
            params.remove("sign");

        params.put("sign", getSign(params));
        return params;
    }

    /**
     * 返回请求参数所需的签名
     */
    protected static String getSign(Map<String, String> params) {
        String sign = "";

        try {
            // Sorting by key makes the signature independent of map order. For example, {b=2, a=x
            // y} becomes a=x+y&b=2 before the HMAC-MD5 with the game key, and entries with null
            // values are left out entirely.
            params = NBUtils.sortMapByKey(params);
            StringBuffer stringBuffer = new StringBuffer("");
            for (Map.Entry<String, String> entry : params.entrySet()) {
                String value = entry.getValue();
                if (value == null) {
                    continue;
                }

                String key = entry.getKey();

                // 以下对 key value 进行一次 UrlEncode编码
                sign = URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8") + "&";
                stringBuffer.append(sign);
            }

            // substring() 用于剔除 最后的一个 "&" 后缀
            sign = stringBuffer.length() > 1 ? stringBuffer.substring(0, stringBuffer.length() - 1) : "";
            sign = NBUtils.HmacMd5(sign, ConstNB.GAME_KEY);

            // getSign never returns an empty value: an empty hash or any exception yields a fixed
            // marker string instead.
            sign = sign.isEmpty() ? "SIGN-NOT-UNSUPPORTED" : sign;
        } catch (Exception e) {
            sign = "URLENCODE-NOT-UNSUPPORTED";
        }

        return sign;
    }

    /**
     * GET，返回 JSON
     */
    protected void getJsonRequest(final String url, Map<String, String> params, final NBHTTPResult nbHTTPResult) {
        // Unlike post, this path does not inspect the server's code field. Any 200 response whose
        // body parses as a JSON object counts as success, and every failure reaches the caller as
        // onFailed(null).
        Request<String> request = new StringRequest(url, RequestMethod.GET);
        request.add(params);
        mRequestQueue.add(0, request, new OnResponseListener<String>() {
            @Override
            public void onStart(int what) {
            }

            @Override
            public void onFinish(int what) {
            }

            @Override
            public void onSucceed(int what, Response<String> response) {

                Logger.i("onSucceed:what/" + what + ",httpCode/" + response.responseCode() + ",httpBody:" + response.get());

                // Non-200 statuses and unparsable bodies both go to this listener's onFailed, so
                // the caller sees a single failure path.
                if (response.responseCode() != 200) {
                    onFailed(what, response);
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(response.get());
                    nbHTTPResult.onSuccess(jsonObject);
                } catch (Exception e) {
                    onFailed(what, response);
                }
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                nbHTTPResult.onFailed(null);
            }
        });
    }

    /**
     * 统一使用 POST 请求
     */
    protected void post(final String url, final Map<String, String> params, final NBHTTPResult nbHTTPResult) {
        // NB-SDK 默认使用 POST 方式访问接口
        Request<String> request = new StringRequest(url, RequestMethod.POST);
        request.add(params);
        mRequestQueue.add(0, request, new OnResponseListener<String>() {
            @Override
            public void onStart(int what) {
            }

            @Override
            public void onFinish(int what) {
            }

            @Override
            public void onSucceed(int what, Response<String> response) {
                Logger.i("onSucceed:what/" + what + ",httpCode/" + response.responseCode() + ",httpBody:" + response.get());

                JSONObject jsonObject = null;
                JSONObject dataObj = null;
                try {
                    // Default result with code 999. It stays in place when the status is not 200,
                    // so the code switch below then falls through to the final else branch.
                    jsonObject = new JSONObject("{\"code\"=999,\"msg\"=\"\",\"data\"={}}");
                } catch (Exception ignored) {
                }

                try {
                    if (response.responseCode() != 200) {
                        jsonObject.put("msg", "HTTP错误码:" + response.responseCode());
                    } else {
                        JSONObject responseJsonObject = new JSONObject(response.get());
                        // getInt and getString throw when code or msg is missing. That lands in
                        // the outer catch, which resets the result to code 999 with the raw body
                        // as msg and leaves dataObj null.
                        jsonObject.put("code", responseJsonObject.getInt("code"));
                        jsonObject.put("msg", responseJsonObject.getString("msg"));

                        try {
                            // data may be an object or an array. Arrays are passed through to the
                            // caller, but dataObj stays null, so notify is only read from object
                            // data. Missing, null or plain data leaves the default {}.
                            dataObj = responseJsonObject.getJSONObject("data");
                            jsonObject.put("data", dataObj);
                        } catch (Exception e) {
                            jsonObject.putOpt("data", responseJsonObject.optJSONArray("data"));
                        }
                    }
                } catch (Exception e) {
                    try {
                        // JSON 解析异常，返回的JSON内容不合法
                        jsonObject = new JSONObject("{\"code\"=999,\"msg\"=\"\",\"data\"={}}");
                        jsonObject.put("msg", "JSON解析错误：" + response.get());
                    } catch (Exception ignored) {
                    }
                }

                // 根据返回的 Code 做相应的操作
                int code = jsonObject.optInt("code");
                // Only code 200 counts as success. The caller's callback runs before the notify
                // object is handled, and any exception thrown while building the notice is
                // swallowed, so it never changes the result already delivered.
                if (code == 200) {
                    nbHTTPResult.onSuccess(jsonObject);

                    try {
                        JSONObject notify = dataObj.optJSONObject("notify");
                        if (notify != null) {
                            nbNotify(notify);
                        }
                    } catch (Exception ignored) {
                    }
                } else if (code == 887) {
                    // 请求错误，弹出图形验证，验证完之后自动重新调用本接口
                    JSONObject failedResponse = jsonObject;
                    // On success the three captcha values are added to the original params map,
                    // and the same url and callback are reused, so the caller receives only the
                    // retried request's outcome. On failure it gets the 887 result.
                    HumanVerification.startCustomFlow(sContext, jsonObject, new HumanVerification.VerificationInterface() {
                        @Override
                        public void onSuccess(String s) {
                            NBUtils.log("NBHTTP", "VerificationInterface onSuccess:" + s);
                            Bundle bundle = NBUtils.parseJsonStringBundle(s);

                            // 再次请求这个接口，通知提交gt验证的3个参数
                            params.put("captcha_challenge", bundle.getString("geetest_challenge"));
                            params.put("captcha_seccode", bundle.getString("geetest_seccode"));
                            params.put("captcha_validate", bundle.getString("geetest_validate"));

                            post(url, getCommonReqParams(params, true), nbHTTPResult);
                        }

                        @Override
                        public void onFailed(String s) {
                            nbHTTPResult.onFailed(failedResponse);
                        }
                    });

                } else if (code == 888) {
                    // 提示内容直接从msg字段获取，展示为原生toast
                    ToastUtil.showShortToastCenter(jsonObject.optString("msg"));
                    nbHTTPResult.onFailed(jsonObject);
                } else if (code == 889) {
                    // 提示内容直接从msg字段获取，使用弹窗二次确认，返回错误码
                    JSONObject failedResponse = jsonObject;
                    // Both button callbacks deliver the same 889 result, so the caller learns of
                    // the failure only once a button is tapped.
                    new PromptDialog(sContext).setPromptText(jsonObject.optString("msg"))
                            .setRightBtnText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_dialog_ok")))
                            .setViewWidth(290)
                            .setDialogClickListener(new PromptDialog.onLister() {
                                @Override
                                public void leftBtnCallback() {
                                    nbHTTPResult.onFailed(failedResponse);
                                }

                                @Override
                                public void rightBtnCallback() {
                                    nbHTTPResult.onFailed(failedResponse);
                                }
                            }).show();
                } else {
                    nbHTTPResult.onFailed(jsonObject);
                }
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                // Transport failures are reported with code 999 and a network message, giving them
                // the same shape as server errors.
                try {
                    JSONObject jsonObject = new JSONObject("{\"code\"=999,\"msg\"=\"\",\"data\"={}}");
                    jsonObject.put("msg", "HTTP发送失败：请检查网络");
                    nbHTTPResult.onFailed(jsonObject);
                } catch (Exception e) {
                    NBUtils.log("NBHTTP", "post:OnResponseListener:onFailed:因JSON异常失败，callback无法执行");
                }
            }
        });
    }

    /**
     * 下载文件
     */
    protected void download(String url, String dirpath, String filename, DownloadListener downloadListener, boolean cache) {
        DownloadRequest downloadRequest = NoHttp.createDownloadRequest(url, dirpath, filename, true, cache);
        // Every request and download is queued with what set to 0, so listeners cannot tell calls
        // apart by that id; each call passes its own listener instead.
        mDownloadQueue.add(0, downloadRequest, downloadListener);
    }

    private void nbNotify(JSONObject jsonObject) {
        NBNotify nbNotify = null;
        int type = 0;
        String title = "", content = "", url = "", leftBtn = "", rightBtn = "";
        float width = 0, height = 0;
        int delay = 0;

        if (jsonObject != null) {
            // 类型 1=文本 2=网址
            type = jsonObject.optInt("type");

            // 标题
            title = jsonObject.optString("title");

            // 内容
            content = jsonObject.optString("content");

            // 右侧按钮跳转地址
            url = jsonObject.optString("url");

            // 设置对话框宽度，所占当前屏幕比例
            String widthStr = jsonObject.optString("width");
            // optString gives an empty string for a missing key, and parseFloat then throws a
            // NumberFormatException out of this method. The catch in post swallows it, and no
            // notice appears.
            width = Float.parseFloat(widthStr);

            // 设置对话框高度，所占当前屏幕比例
            String heightStr = jsonObject.optString("height");
            height = Float.parseFloat(heightStr);

            // 延迟启动时间，单位秒
            delay = jsonObject.optInt("delay");

            // 左侧按钮
            leftBtn = jsonObject.optString("leftbtn");

            // 右侧按钮
            rightBtn = jsonObject.optString("rightbtn");

            nbNotify = new NBNotify(type, title, content, url, width, height, delay, leftBtn, rightBtn);

        }

        // 根据类型创建自定义公告
        if (nbNotify != null) {
            showNotify(nbNotify);
        }
    }

    private void showNotify(NBNotify notify) {
        if (notify != null) {
            int type = notify.getType();
            String title = notify.getTitle();
            String content = notify.getContent();
            String url = notify.getUrl();
            float width = notify.getWidth(), height = notify.getHeight();
            String leftBtn = notify.getLeftBtn(), rightBtn = notify.getRightBtn();
            int delay = notify.getDelay();

            // Reads the screen size in pixels from the current display; this cast requires the
            // context given to init to be an Activity.
            DisplayMetrics dm = new DisplayMetrics();
            ((Activity) sContext).getWindowManager().getDefaultDisplay().getMetrics(dm);

            // 将 px 值转换为 dp 值，保证尺寸大小不变
            int w = 0, h = 0;

            // 宽高为屏幕比例，非正数时为0尺寸
            if (width > 0) {
                // Example: a width of 0.8 on a 1080-pixel-wide screen gives 864 px, which px2dp
                // converts before it is used as the dialog width.
                w = (int) NBUtils.px2dp((int) (dm.widthPixels * width));
            }

            if (height > 0) {
                h = (int) NBUtils.px2dp((int) (dm.heightPixels * height));
            }

            String buttonUrl;

            // A non-empty button url gets the signed common parameters appended as auth_token,
            // while an empty one stays empty.
            if (url.length() > 0) {
                buttonUrl = getUrlBase64(url, true, new HashMap<>());
            } else {
                buttonUrl = url;
            }

            PromptDialog promptDialog = new PromptDialog(sContext).setTitleText(title)//设置标题

                    .setViewWidth(w).setViewHeight(h)

                    .setLeftBtnText(leftBtn).setRightBtnText(rightBtn)//设置按钮文字

                    .setAutoDismiss(false)

                    .setDialogClickListener(new PromptDialog.onLister() {

                        @Override
                        public void rightBtnCallback() {
                            // The right button opens buttonUrl and passes the nb_err string along
                            // to jumpUrl. The dialog stays open afterwards because auto dismiss is
                            // off.
                            NBUtils.jumpUrl(sContext, buttonUrl, sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_err")));
                        }

                        @Override
                        public void leftBtnCallback() {
                        }

                    });

            promptDialog.setDialogClickListener(new PromptDialog.dismissLister() {
                @Override
                public void dismissCallback() {
                }
            });

            // Type 1 shows content as text. Type 2 treats content as a page address and loads it
            // with auth_token appended.
            if (type == 1) {
                promptDialog.setPromptText(content);
            } else if (type == 2) {

                String finalUrl;

                if (content.length() > 0) {
                    finalUrl = getUrlBase64(content, true, new HashMap<>());
                } else {
                    finalUrl = content;
                }
                promptDialog.setWebViewUrl(finalUrl);
            }

            if (type == 1 || type == 2) {
                // delay is in seconds, so 3 means 3000 ms before the dialog appears; onTick does
                // nothing, and only onFinish matters.
                CountDownTimer countDownTimer = new CountDownTimer(delay * 1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        if (promptDialog != null && !promptDialog.isShowing()) {
                            promptDialog.show();
                        }
                        // The left button is rewired after showing so that it closes the dialog,
                        // since auto dismiss is off and its listener callback is empty.
                        promptDialog.getLeftBtnView().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (promptDialog != null) {
                                    promptDialog.dismiss();
                                }
                            }
                        });

                    }
                };
                countDownTimer.start();
            } else if (promptDialog != null) {
                // Any type other than 1 or 2 builds the dialog but only dismisses it, so nothing
                // is displayed.
                promptDialog.dismiss();
            }
        }
    }

    /**
     * Each pair is placed in front of the earlier ones, so the result reverses key iteration order
     * and keeps a trailing '&'. For example, keys a=1 then b=2 give b=2&a=1&. When
     * isNeedCommonReqParams is true, the passed map is first filled and signed in place.
     */
    protected String getUrlBase64(String url, boolean isNeedCommonReqParams, HashMap<String, String> params) {
        String queryUrl = "";
        try {
            Set<String> keys;
            if (isNeedCommonReqParams) {
                keys = NBHTTP.getCommonReqParams(params).keySet();
            } else {
                keys = params.keySet();
            }

            for (String key : keys) {
                String value = params.get(key);
                if (value == null) {
                    continue;
                }

                // 以下对 key value 进行一次 UrlEncode编码
                queryUrl = URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8") + "&" + queryUrl;
            }
        } catch (Exception ignored) {
        }

        try {
            Base64.Encoder encoder = Base64.getEncoder();
            // Nothing is inserted between url and auth_token, so url must already end in '?' or
            // '&'. On an encoding error the raw query is appended instead.
            queryUrl = url + "auth_token=" + encoder.encodeToString(queryUrl.getBytes("utf-8"));
        } catch (Exception ex) {
            queryUrl = url + queryUrl;
        }
        return queryUrl;
    }
}
