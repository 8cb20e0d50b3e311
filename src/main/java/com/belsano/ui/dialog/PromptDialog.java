/*
 * Builds a full-screen, non-cancelable prompt dialog whose title, message, two buttons, optional
 * agreement checkbox and optional embedded web page are configured through chained setters before
 * it is shown. onCreate, which Dialog runs on the first show(), reads those fields once to fill
 * the inflated layout, so setters called after that have no effect on the views. show() then sizes
 * the window from the message length unless an explicit width or height was set. Button clicks
 * call the onLister callbacks and then close the dialog when auto-dismiss is on, and every dismiss
 * fires the dismissLister.
 */
package com.belsano.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.belsano.helper.utils.GetResourceIDUtils;

import java.lang.reflect.Method;

/**
 * Description:  提示
 */
public class PromptDialog extends Dialog {

    /**
     * Held as an Activity because the constructor casts the context and later calls use it for
     * resources and strings.
     */
    private Activity activity;
    private TextView tv_title;
    private View view_dividing_line;
    private TextView tv_prompt_content;
    private Button left_btn;
    private Button right_btn;
    private CheckBox nb_agree_checkbox;
    /**
     * When false, button clicks still run their callbacks but leave the dialog open, so the caller
     * must dismiss it.
     */
    private boolean mAutoDismiss = true;
    private onLister lister;

    private String promptText;
    private String titleText;
    private String leftText;
    private String rightText;
    /**
     * Width and height are in dp; 0 means show() picks the size itself (320 dp wide, height from
     * the text length).
     */
    private int height;
    private int width;
    private boolean isOpenCheckbox = false;

    /**
     * Taken from the system display metrics rather than the activity's, and used only by dp2px.
     */
    private float density = Resources.getSystem().getDisplayMetrics().density; // 屏幕密度

    private WebView webView;
    /**
     * Empty means no web page; a non-empty URL replaces the message and checkbox with the WebView
     * and makes show() use a height of -1.
     */
    private String webUrl = "";
    private dismissLister dismissLister;

    public interface onLister {
        void leftBtnCallback();

        void rightBtnCallback();
    }

    public interface dismissLister {
        void dismissCallback();
    }

    public PromptDialog(Context context) {
        super(context);
        // Throws ClassCastException unless the context is an Activity.
        activity = (Activity) context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so initDialog has to run first;
        // initView must precede initData because initData uses the views it finds.
        initDialog();
        setContentView(getResourceId(activity, "layout", "nb_prompt_dialog"));
        initView();
        initData();
    }

    private void initDialog(){
        getWindow().setBackgroundDrawableResource(GetResourceIDUtils.getResourceId(activity,"color","nb_transparent"));
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside touches do not close the dialog, so only the buttons or a
        // direct dismiss() do.
        setCancelable(false);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public PromptDialog setAutoDismiss(boolean autoDismiss) {
        this.mAutoDismiss = autoDismiss;
        return this;
    }

    public PromptDialog setTitleText(String msg) {
        titleText = msg;
        return this;
    }

    public PromptDialog setPromptText(String msg) {
        promptText = msg;
        return this;
    }

    public PromptDialog setLeftBtnText(String leftText) {
        this.leftText = leftText;
        return this;
    }

    public PromptDialog setRightBtnText(String rightText) {
        this.rightText = rightText;
        return this;
    }

    public PromptDialog setViewWidth(int width) {
        this.width = width;
        return this;
    }

    public PromptDialog setViewHeight(int height) {
        this.height = height;
        return this;
    }

    /**
     * 点击事件
     */
    public PromptDialog setDialogClickListener(onLister lister) {
        this.lister = lister;
        return this;
    }

    /**
     * 销毁回调
     */
    public PromptDialog setDialogClickListener(dismissLister lister) {
        this.dismissLister = lister;
        return this;
    }

    /**
     * The view getters return null until onCreate has run, which happens on the first show().
     */
    public TextView getTitleView() {
        return tv_title;
    }

    public TextView getPromptContentView() {
        return tv_prompt_content;
    }

    public Button getLeftBtnView() {
        return left_btn;
    }

    public Button getRightBtnView() {
        return right_btn;
    }

    public CheckBox getCheckboxBtnView() {
        return nb_agree_checkbox;
    }

    public WebView getWebView() {
        return webView;
    }

    public PromptDialog setWebViewUrl(String url) {
        webUrl = url;
        return this;
    }

    public PromptDialog setCheckboxOpen(boolean open) {
        isOpenCheckbox = open;
        return this;
    }

    protected void initView() {
        tv_title = (TextView) findViewById(getResourceId(activity, "id", "tv_title"));
        view_dividing_line = findViewById(getResourceId(activity, "id", "view_dividing_line"));
        tv_prompt_content = (TextView) findViewById(getResourceId(activity, "id", "tv_prompt_content"));
        tv_prompt_content.setText("");
        left_btn = (Button) findViewById(getResourceId(activity, "id", "btn_cancel"));
        right_btn = (Button) findViewById(getResourceId(activity, "id", "btn_determine"));
        nb_agree_checkbox = (CheckBox) findViewById(getResourceId(activity, "id", "nb_agree_checkbox"));
        // Reads isOpenCheckbox at creation time, so setCheckboxOpen must be called before the
        // first show().
        nb_agree_checkbox.setVisibility(isOpenCheckbox ? View.VISIBLE:View.GONE);
        nb_agree_checkbox.setChecked(false);
        webView = (WebView) findViewById(getResourceId(activity, "id", "web_prompt"));
        webView.setVisibility(View.GONE);
        // WebView settings and clients are installed even when no URL is given, so getWebView()
        // returns a configured view either way.
        initWebView(webView);
    }

    protected void initData() {
        tv_prompt_content.setMovementMethod(ScrollingMovementMethod.getInstance());
        // An empty or null title hides both the title and its divider line, which also switches
        // show() to its no-title height table.
        if(titleText != null && !titleText.equals("")) {
            tv_title.setText(titleText);
        } else {
            tv_title.setVisibility(View.GONE);
            view_dividing_line.setVisibility(View.GONE);
        }

        if(promptText != null && !promptText.equals("")) {
            tv_prompt_content.setText(promptText);
            tv_prompt_content.setVisibility(View.VISIBLE);

        } else {
            tv_prompt_content.setVisibility(View.GONE);

        }

        // Each button appears only if it has non-empty text; with neither text set, both buttons
        // are hidden.
        if(rightText != null && !rightText.equals("")) {
            right_btn.setText(rightText);
        } else {
            right_btn.setVisibility(View.GONE);
        }
        if(leftText != null && !leftText.equals("")) {
            left_btn.setText(leftText);
        } else {
            left_btn.setVisibility(View.GONE);
        }

        // Runs after the text and checkbox setup so a URL overrides them, hiding both.
        if(webUrl != null && !webUrl.equals("")) {
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl(webUrl);
            tv_prompt_content.setVisibility(View.GONE);
            nb_agree_checkbox.setVisibility(View.GONE);
        }

        left_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (lister != null) {
                    lister.leftBtnCallback();
                }
                autoDismiss();
            }
        });
        right_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With the checkbox enabled, the right button only proceeds when it is ticked;
                // otherwise it shows a toast from the nb_check_agreement string and the dialog
                // stays open.
                if(isOpenCheckbox) {
                    if(nb_agree_checkbox != null && nb_agree_checkbox.isChecked()) {
                        if (lister != null) {
                            lister.rightBtnCallback();
                        }
                        autoDismiss();
                    }else {
                        Toast.makeText(getContext(),activity.getString(GetResourceIDUtils.getResourceId(getContext(),"string","nb_check_agreement")),Toast.LENGTH_SHORT).show();
                    }
                }else {
                    if (lister != null) {
                        lister.rightBtnCallback();
                    }
                    autoDismiss();
                }

            }
        });


        // With no right button, the lone left button is restyled with black text and the
        // nb_btn_shape_gradient_yellow drawable.
        if(right_btn.getVisibility() != View.VISIBLE) {
            left_btn.setTextColor(activity.getResources().getColor(GetResourceIDUtils.getResourceId(this.getContext(),"color","nb_black")));
            left_btn.setBackground(activity.getResources().getDrawable(GetResourceIDUtils.getResourceId(this.getContext(),"drawable", "nb_btn_shape_gradient_yellow")));
        }
    }

    /**
     * time is in seconds: show(3) starts a 3000 ms countdown with 1000 ms ticks that only logs the
     * remaining milliseconds, then shows the dialog on finish; 0 or less shows at once.
     */
    public void show(int time) {
        if(time > 0) {
            new CountDownTimer(time * 1000, 1000) {
                @Override
                public void onTick(long l) {
                    Log.d("NB", "剩余时间:" + l);
                }

                @Override
                public void onFinish() {
                    show();
                }
            }.start();
        } else {
            show();
        }

    }

    @Override
    public void show() {
        // super.show() comes first because it runs onCreate on the first call, which creates
        // tv_prompt_content before its text length is read.
        super.show();
        Window dialogWindow = getWindow();
        int contentlength = tv_prompt_content.getText().length();
        int viewHeight = 220;
        // Heights are in dp. Without a title, 30 characters gives 140, 80 gives 190, 120 keeps
        // 220, 180 gives 240 and 250 gives 260.
        if(tv_title.getVisibility() == View.GONE) {
            if (contentlength > 150) {
                viewHeight = 240;
            }else if(contentlength <= 100) {
                if (contentlength > 50) {
                    viewHeight = 190;
                }else {
                    viewHeight = 140;
                }
            }
            if(contentlength > 200) {
                viewHeight = 260;
            }
        } else {

            // With a title, 40 characters keeps 220, 80 gives 250, 120 gives 270, and anything
            // over 150 gives 290.
            if(contentlength > 150) {
                viewHeight = 290;
            } else if(contentlength > 100) {
                viewHeight = 270;
            } else if(contentlength > 50) {
                viewHeight = 250;
            }
            if(contentlength > 200) {
                viewHeight = 290;
            }
        }
        // A web page ignores the text-based height and uses -1, which is still passed through
        // dp2px like any other value.
        if(webUrl.length() > 0) {
            viewHeight = -1;
        }
        try {
            WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
            if (layoutParams != null) {
                // An explicit size from setViewWidth or setViewHeight wins over the defaults; e.g.
                // at density 2.0 the default 320 dp width becomes 640 px.
                layoutParams.width = width != 0 ? dp2px(width) : dp2px(320);
                layoutParams.height = height != 0 ? dp2px(height) : dp2px(viewHeight);
                layoutParams.gravity = Gravity.CENTER;
            }
            dialogWindow.setAttributes(layoutParams);
        } catch (Exception e) {
            // Fallback path applying the same width, height and centring through setLayout and
            // setGravity if setting the attributes throws.
            dialogWindow.setLayout(dp2px(width != 0 ? width : 320),
                    dp2px(height != 0 ? height : viewHeight));
            dialogWindow.setGravity(Gravity.CENTER);
        }

    }

    @Override
    public void dismiss(){
        // The dismiss callback fires after the window closes and on every dismiss, whether from a
        // button, autoDismiss or a direct call.
        super.dismiss();
        if(dismissLister != null) {
            dismissLister.dismissCallback();
        }
    }

    public void autoDismiss() {
        if (mAutoDismiss) {
            dismiss();
        }
    }

    private int dp2px(float dipValue) {
        // Adding 0.5 before the int cast rounds positive values to nearest: 140 dp at density 1.5
        // is 210.5, cast to 210 px.
        return (int) (dipValue * density + 0.5f); // 四舍五入
    }

    private float px2dp(int pxValue) {
        return pxValue / density;
    }

    /**
     * Looks the name up among the app package's resources; getIdentifier returns 0 when nothing
     * matches, and any exception also leaves 0.
     */
    private int getResourceId(Context context, String type, String name) {
        int id = 0;
        try {
            id = context.getResources().getIdentifier(name, type,
                    context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return id;
    }

    private boolean isLandscape(Context context) {
        try {
            Configuration mConfiguration = context.getResources()
                    .getConfiguration(); // 获取设置的配置信息
            int ori = mConfiguration.orientation; // 获取屏幕方向
            if (ori == Configuration.ORIENTATION_PORTRAIT) {
                return false;
            }
        } catch (Exception e) {

        }
        return true;
    }

    private void initWebView(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setAppCacheEnabled(false);
        webSettings.setUseWideViewPort(true);

        webSettings.setLoadWithOverviewMode(true);

        // Keeps the WebView's default user agent and appends a fixed suffix to it.
        webSettings.setUserAgentString(webView.getSettings().getUserAgentString()
                .concat("cm_native_sdk"));

        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // A transparent background lets the dialog's own background show behind the page.
        webView.setBackgroundColor(0);
        webSettings.setDomStorageEnabled(true);
        webSettings.setBlockNetworkImage(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // Reflection runs the static setWebContentsDebuggingEnabled with a null receiver, turning
        // remote debugging on only when the app's debuggable flag is set; any exception is
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                Class<?> clazz = Class.forName("android.webkit.WebView");
                Method method = clazz.getMethod("setWebContentsDebuggingEnabled", boolean.class);
                if (method != null) {
                    boolean debuggable = (activity.getApplicationInfo().flags
                            & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                    method.setAccessible(true);
                    method.invoke(null, debuggable);
                }
            } catch (Exception e) {

            }
        }

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {
                super.onGeolocationPermissionsShowPrompt(origin, callback);
                //设置geolocation权限
                //该方法会多次调用
                callback.invoke(origin, true, false);

            }

            @Override
            public boolean onJsAlert(WebView view, String url,
                                     String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // http and https links open inside this same WebView; other schemes fall back to
                // the default handling.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    view.loadUrl(url);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // 证书错误时拒绝加载
                handler.cancel();
            }
        });
    }
}
