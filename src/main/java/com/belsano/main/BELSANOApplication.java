/*
 * Application subclass that keeps the application context in a static field for getAppContext. On
 * creation it runs NBMsa's setup only if NBAG reports the agreement was accepted, then sets up
 * BELSANOApplicationMethods and PassportOneLogin in every case.
 */
package com.belsano.main;

import android.app.Application;
import android.content.Context;

public class BELSANOApplication extends Application {

    /**
     * Null until onCreate has run.
     */
    private static Context mAppContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mAppContext = getApplicationContext();
        NBApplicationInit(mAppContext);
    }

    private void NBApplicationInit(Context context) {
        //MSA
        if (NBAG.getInstance().isAgreeEd(context)) {
            NBMsa.MsaInit(context);
        }
        BELSANOApplicationMethods.init(context);

        PassportOneLogin.init(context);

        statisticsApplicationInit(context);
    }

    /**
     * 获取上下文
     */
    public static Context getAppContext() {
        return mAppContext;
    }


    private void statisticsApplicationInit(Context context) {
    }
}
