/*
 * Shows the passport_retrieve_pwd_to_kf dialog with two actions. imgBack and the hardware back key
 * return to the login view through Passport. btn_kf checks ConstSDK.IS_OPEN_WX_KF and either calls
 * NB's JumpWechatKf or opens NB's getKfUrl with NBUtils.jumpUrl.
 */
package com.belsano.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.belsano.helper.utils.GetResourceIDUtils;
import com.belsano.helper.utils.NBUtils;
import com.belsano.ui.dialog.BaseDialog;

public class PassportRetrievePwdToKf extends BaseDialog {


    private static final String TAG = "PassportRetrievePwdToKf";
    /**
     * The Activity this dialog was built with; the Activity cast fails for any other Context type.
     */
    private Activity sContext = null;

    public PassportRetrievePwdToKf(Context context) {
        super(context);
        sContext = (Activity) context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(GetResourceIDUtils.getResourceId(sContext, "layout", "passport_retrieve_pwd_to_kf"));

        // 上一步
        this.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "imgBack")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Passport.getInstance().showLoginNewView();
            }
        });

        this.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "btn_kf")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only one branch runs per tap, and both pass sContext, the Activity from the most
                // recent constructor.
                if (ConstSDK.IS_OPEN_WX_KF) {
                    NB.getInstance().JumpWechatKf(sContext);
                } else {
                    NBUtils.jumpUrl(sContext, NB.getInstance().getKfUrl());
                }
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Passport.getInstance().showLoginNewView();
        }
        // The event is forwarded to super after the login view is shown, so default back handling
        // still applies.
        return super.onKeyDown(keyCode, event);
    }
}
