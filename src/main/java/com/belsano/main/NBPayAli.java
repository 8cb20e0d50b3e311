/*
 * Runs an Alipay payment inside a full-screen WebView dialog: start() builds a payment URL from
 * the order, shows a loading indicator and loads the URL. The WebViewClient intercepts every
 * navigation. Alipay schemes go to the system, http(s) URLs load in the same view, and URLs ending
 * in the success or fail marker close the dialog and report 304 or 305 to the given NBResult. The
 * loading indicator is hidden when a page finishes or fails.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belsano.helper.NBPayInfo;
import com.belsano.helper.NBResult;
import com.belsano.helper.utils.GetResourceIDUtils;
import com.belsano.helper.utils.NBUtils;
import com.belsano.ui.dialog.NBLoading;

import java.net.URLEncoder;

import org.json.JSONObject;

class NBPayAli {

    private final String TAG = "NBAliPay";

    private Activity sContext;

    /**
     * Created on this instance's first start(); NBPay makes a new NBPayAli for each submit.
     */
    private Dialog mPayDialog;

    protected NBPayAli(Activity context) {
        this.sContext = context;
    }

    protected void start(NBPayInfo payInfo, JSONObject sdkPayInfo, final NBResult nbpayResult) {
        NBUtils.log(TAG, this.getClass().getName() + "开始:" + sdkPayInfo.optString("sdk_order_id"));

        final View dialogView = LayoutInflater.from(sContext).inflate(GetResourceIDUtils.getResourceId(sContext, "layout", "nbpay_webview"), null);
        WebView payWebView = (WebView) dialogView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "nbpay_webview"));
        NBUtils.webViewSet(payWebView);
        payWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Alipay scheme links are handed to the system; if no app handles them, the
                // exception is dropped and the page stays open.
                if (url.startsWith("alipays:") || url.startsWith("alipay")) {
                    try {
                        sContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                    }
                }

                // The marker checks run whether or not the scheme hand-off happened, so a marker
                // URL always closes the dialog and reports a result.
                if (url.endsWith("belsano_e9jGvY8C_success")) {
                    mPayDialog.dismiss();
                    nbpayResult.onResult(304, NBResult.DEFAULT_RESULT);
                } else if (url.endsWith("belsano_e9jGvY8C_fail")) {
                    mPayDialog.dismiss();
                    nbpayResult.onResult(305, NBResult.DEFAULT_RESULT);
                }

                if (url.startsWith("http://") || url.startsWith("https://")) {
                    view.loadUrl(url);
                }
                // Returning true stops the WebView from navigating by itself: http(s) URLs are
                // loaded explicitly above, and any other scheme is not loaded.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                NBLoading.getInstance().hide();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                NBLoading.getInstance().hide();
            }
        });

        dialogView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "nbpay_webview_close")).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Hides the dialog without reporting any result to nbpayResult.
                mPayDialog.hide();
            }
        });

        if (mPayDialog == null) {
            DisplayMetrics dm = new DisplayMetrics();
            sContext.getWindowManager().getDefaultDisplay().getMetrics(dm);

            mPayDialog = new Dialog(sContext, GetResourceIDUtils.getResourceId(sContext, "style", "FullScreen"));
            mPayDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mPayDialog.setContentView(dialogView);
            mPayDialog.getWindow().setLayout(dm.widthPixels, dm.heightPixels);
            mPayDialog.show();

            mPayDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Only the first press counts (repeat count 0). Returning false lets the
                    // dialog's own back handling run as well.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                        mPayDialog.hide();
                    }
                    return false;
                }
            });
        } else {
            mPayDialog.setContentView(dialogView);
        }


        try {
            // Host and path come from ConstNB. Goods name and description are URL-encoded as
            // UTF-8, so "Gold Pack" becomes "Gold+Pack", while the order id and amount are
            // inserted as read.
            String payUrl = String.format("%s%s?sdk_order_id=%s&goods_name=%s&goods_desc=%s&order_amount=%s", ConstNB.API_HOST, ConstNB.API_PAY_ALIPAY_WEB, sdkPayInfo.optString("sdk_order_id"), URLEncoder.encode(payInfo.getGoodsName(), "UTF-8"), URLEncoder.encode(payInfo.getGoodsDesc(), "UTF-8"), sdkPayInfo.optString("sdk_order_amount"));

            NBLoading.getInstance().setLabel(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_loading"))).show();

            payWebView.loadUrl(payUrl);

        } catch (Exception e) {
            // For example, a null goods name makes URLEncoder.encode throw; the dialog is closed
            // and 305 is reported as a failed payment.
            mPayDialog.dismiss();
            nbpayResult.onResult(305, NBResult.DEFAULT_RESULT);
        }
    }


}
