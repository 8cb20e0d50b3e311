/*
 * Declares the calls a game makes into the SDK: setup through init or registerListener with an
 * NBResult that receives the result codes, the account, role and payment actions, and the Activity
 * lifecycle, window, result and permission callbacks that the host activity forwards one to one.
 */
package com.belsano.helper;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.Map;

/**
 * 游戏调用的SDK接口
 */
public interface BELSANOInterface {
    void registerListener(Context activity, NBResult nbResult);

    void init(Context activity, NBResult resultListener);

    void login();

    void logout();

    void switchAccount();

    void submitServerAndRole(NBServerRoleSubmitTypes types, Map<String, String> returnParams);

    void pay(NBPayInfo nbPayInfo);

    boolean isExitGame();

    void exit();

    void onStart();

    void onRestart();

    void onPause();

    void onResume();

    void onStop();

    void onDestroy();

    void finish();

    void onNewIntent(Intent intent);

    void onAttachedToWindow();

    /**
     * The event kind supplies the show, click or reward string from EventType.
     */
    void adRecord(EventType nbEventType, String adId, String eventName);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onConfigurationChanged(Configuration newConfig);

    void onWindowFocusChanged(boolean hasFocus);

    void onSaveInstanceState(Bundle outState);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
