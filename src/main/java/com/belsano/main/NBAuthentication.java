/*
 * Shows a dialog with name and number fields, a message line and commit, skip and close controls,
 * all looked up by resource name. Callers configure it through the chained setters and then show
 * it. onCreate copies the stored texts onto the views, so setter calls made after the dialog was
 * first created are not applied. Each control only forwards its tap to the onLister callback,
 * which decides whether to dismiss and can read the entered values through getNames and
 * getNumbers.
 */
package com.belsano.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsano.helper.utils.GetResourceIDUtils;
import com.belsano.ui.dialog.BaseDialog;

public class NBAuthentication extends BaseDialog {

    private Button mCommit;       //确定
    private Button mSkip;          //跳过
    private ImageView mClose;      //关闭
    private String msg; //提示语
    private String skipText; //跳过
    private String commitText; //确定
    private onLister lister;
    private EditText etName;
    private EditText etNumber;
    private TextView msgText;
    /**
     * Held as an Activity because the constructor casts the passed context; a non-Activity context
     * fails there with a ClassCastException.
     */
    private Activity sContext;

    private boolean isMandatory = false;

    public NBAuthentication(Context context, boolean isMandatory) {
        super(context);
        sContext = (Activity)context;
        this.isMandatory = isMandatory;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(GetResourceIDUtils.getResourceId(sContext, "layout", "nb_authentication"));
        msgText = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "authentication_msg"));
        etName = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "et_name"));
        etNumber = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "et_number"));
        mClose = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "go_Shutdown"));
        mClose.setOnClickListener(closeClick());
        mCommit = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "btn_determine"));
        mCommit.setOnClickListener(commitClick());

        mSkip = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "btn_cancel"));
        mSkip.setOnClickListener(skipClick());

        mSkip.setText(skipText);
        mCommit.setText(commitText);
        // A null or empty message leaves the message view with whatever text the layout gives it.
        if (msg != null && !msg.equals("")) {
            msgText.setText(msg);
        }
        // 强制认证时，不显示“跳过”和“关闭”按钮
        if(isMandatory)
        {
            mSkip.setVisibility(View.GONE);
            mClose.setVisibility(View.GONE);
        }
    }

    //确定按钮点击事件
    private View.OnClickListener commitClick() {
        // The tap does not dismiss the dialog itself; with no listener set it does nothing at all.
        return v -> {
            if (lister != null) {
                lister.commitCallback();
            }
        };
    }

    //跳过按钮点击事件
    private View.OnClickListener skipClick() {
        return v -> {
            if (lister != null) {
                lister.skipCallback();
            }
        };
    }

    private View.OnClickListener closeClick() {
        return v -> {
            if (lister != null) {
                lister.closeCallback();
            }
        };
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    // 关闭对话框后通知回调
    @Override
    public void dismiss() {
        // Any code that calls dismiss() on this dialog, including a listener closing it from
        // commitCallback, also gets dismissCallback afterwards.
        super.dismiss();
        if (lister != null) {
            lister.dismissCallback();
        }
    }

    // 按钮及关闭事件的回调接口
    public interface onLister {
        void closeCallback();

        void skipCallback();

        void commitCallback();

        void dismissCallback();
    }

    public NBAuthentication setMsgText(String msg) {
        this.msg = msg;
        return this;
    }

    public NBAuthentication setSkipText(String skipText) {
        this.skipText = skipText;
        return this;
    }

    public NBAuthentication setCommitText(String commitText) {
        this.commitText = commitText;
        return this;
    }

    public NBAuthentication setClickListener(onLister lister) {
        this.lister = lister;
        return this;
    }

    /**
     * These view getters return null until onCreate has run, which happens on the first show().
     */
    public TextView getMsgTextView() {
        return this.msgText;
    }

    // 确定按钮
    public Button getCommitBtnView() {
        return this.mCommit;
    }

    // 跳过按钮
    public Button getSkipBtnView() {
        return this.mSkip;
    }

    // 关闭按钮
    public ImageView getCloseImgView() {
        return this.mClose;
    }

    public String getNames() {
        // Reads the field's current text; calling this before the dialog has been created throws,
        // because etName is still null.
        return this.etName.getText().toString();
    }

    public String getNumbers() {
        return this.etNumber.getText().toString();
    }
}
