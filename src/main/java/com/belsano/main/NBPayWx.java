/*
 * Starts a weixin payment: it shows a loading indicator, posts the order id, goods name and amount
 * to the server, and opens the returned pay_url in a full-screen dialog holding a WebView. The
 * WebView client hands weixin: links to the system and reports success or cancel through NBResult
 * when a URL ends with an agreed marker suffix. finallyUrl tracks the latest URL, so closing the
 * dialog by the close button or back key reloads it with urlRefreshTail. The dialog is built once
 * per instance and reused.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBPayInfo;
import com.belsano.helper.NBResult;
import com.belsano.helper.utils.GetResourceIDUtils;
import com.belsano.helper.utils.NBUtils;
import com.belsano.ui.dialog.NBLoading;
import com.belsano.ui.toast.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class NBPayWx {
    private final String TAG = "NBAliWx";
    private Activity sContext;
    private Dialog mPayDialog;
    private String finallyUrl;//回调 url 加参数，用于刷新数据
    /**
     * Appended to finallyUrl on close; it begins with & so it extends an existing query, e.g.
     * "p?id=7" becomes "p?id=7&isgo=1".
     */
    private String urlRefreshTail = "&isgo=1";

    protected NBPayWx(Activity activity) {
        this.sContext = activity;
    }

    protected void start(NBPayInfo goodInfo, JSONObject jsonObject, final NBResult nbpayResult) {

        NBUtils.log(TAG, getClass().getName() + jsonObject.optString("sdk_order_id"));
        // Both server callbacks hide this indicator, so it is gone whether the order request
        // succeeds or fails.
        NBLoading.getInstance().setLabel(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_loading"))).show();


        Map<String, String> parameters_server = new HashMap<>();
        parameters_server.put("sdk_order_id", jsonObject.optString("sdk_order_id"));
        parameters_server.put("goods_name", goodInfo.getGoodsName());
        parameters_server.put("order_amount", jsonObject.optString("sdk_order_amount"));

        NBHTTP.getInstance().post(ConstNB.API_HOST + ConstNB.API_PAY_WEIXIN_ORDER, NBHTTP.getCommonReqParams(parameters_server), new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject result) {
                NBLoading.getInstance().hide();
                JSONObject data = result.optJSONObject("data");
                String pay_url = data.optString("pay_url");
                webviewShow(pay_url, nbpayResult);

            }

            @Override
            public void onFailed(JSONObject result) {
                NBLoading.getInstance().hide();
                ToastUtil.showShortToastCenter(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_toast_pay_failed")));
            }
        });

    }

    private void webviewShow(final String pay_url, final NBResult nbpayResult) {
        // Seeded with pay_url so that closing before any navigation reloads the first payment
        // page.
        finallyUrl = pay_url;
        View inflate = LayoutInflater.from(sContext).inflate(GetResourceIDUtils.getResourceId(sContext, "layout", "nbpay_webview"), null);
        final WebView webview = (WebView) (inflate.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "nbpay_webview")));
        NBUtils.webViewSet(webview);
        webview.setWebViewClient(new WebViewClient() {
            //旧版
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every intercepted URL, including weixin: and marker links, becomes the reload
                // target used on close.
                finallyUrl = url;
                if (url.startsWith("weixin:")) {
                    try {
                        sContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        //未安装应用市场 或 微信
                    }
                    // Returning true keeps the WebView from trying to load the weixin: scheme
                    // itself.
                    return true;
                }
                if (url.endsWith("belsano_e9jGvY8C_success")) {//支付回调链接需与服务器已确定一致，作为成功的回调标识
                    // Dismissed before the callback so the caller gets control with the payment
                    // page already closed.
                    mPayDialog.dismiss();
                    nbpayResult.onResult(304, NBResult.DEFAULT_RESULT);//支付成功
                    return true;
                }

                if (url.endsWith("belsano_e9jGvY8C_fail")) {//支付回调链接需与服务器已确定一致，作为取消的回调标识
                    mPayDialog.dismiss();
                    nbpayResult.onResult(305, NBResult.DEFAULT_RESULT);//支付取消
                    return true;
                }
                // Any other URL is left to load normally inside the WebView.
                return super.shouldOverrideUrlLoading(view, url);
            }


            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Ends the loading indicator shown before the page load, so a failed load does not
                // leave it on screen.
                NBLoading.getInstance().hide();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                NBLoading.getInstance().hide();
            }
        });

        inflate.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "nbpay_webview_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The refresh tail is sent through the WebView before the dialog is hidden.
                webview.loadUrl(finallyUrl + urlRefreshTail);
                mPayDialog.hide();
            }
        });

        // Only the first call measures, builds, shows the dialog and registers the back-key
        // listener; later calls just swap in the new layout.
        if (mPayDialog == null) {
            DisplayMetrics dm = new DisplayMetrics();
            sContext.getWindowManager().getDefaultDisplay().getMetrics(dm);
            mPayDialog = new Dialog(sContext, GetResourceIDUtils.getResourceId(sContext, "style", "FullScreen"));
            // 1 is Window.FEATURE_NO_TITLE, which must be requested before setContentView.
            mPayDialog.requestWindowFeature(1);
            mPayDialog.setContentView(inflate);
            // Sized to the full display in pixels read into dm just above.
            mPayDialog.getWindow().setLayout(dm.widthPixels, dm.heightPixels);
            mPayDialog.show();
            mPayDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // A repeat count of 0 limits this to the first press of a held key; returning
                    // false lets the dialog still handle back as usual.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                        webview.loadUrl(finallyUrl + urlRefreshTail);
                        mPayDialog.hide();
                    }
                    return false;
                }
            });
        } else {
            mPayDialog.setContentView(inflate);
        }

        NBLoading.getInstance().setLabel(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_loading"))).show();
        // RELEASE is the version string, not the SDK number, so the check below compares exact
        // release names.
        String SDK_INT = Build.VERSION.RELEASE;
        if (!"4.4.3".equals(SDK_INT) && !"4.4.4".equals(SDK_INT)) {
            Map<String, String> extraHeaders = new HashMap<>();
            extraHeaders.put("Referer", ConstNB.API_HOST);
            // On releases other than the two named, the page is loaded directly with API_HOST sent
            // as the Referer header.
            webview.loadUrl(pay_url, extraHeaders);

        } else {
            // For those two releases, a small script page with API_HOST as its base URL redirects
            // to pay_url instead of a direct load.
            String html = "<script>window.location.href=\"" + pay_url + "\";</script>";
            webview.loadDataWithBaseURL(ConstNB.API_HOST, html, "text/html", "utf-8", null);
        }
    }
}
