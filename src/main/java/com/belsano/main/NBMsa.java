/*
 * getOAID is what NBHTTP reads for the oaid request field. It returns an empty string until
 * MsaInit's asynchronous callback has stored a value, so requests sent before then carry an empty
 * oaid.
 */
package com.belsano.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

/**
 * Caches the OAID in the "BELSANO_MSA" preferences and asks the MSA SDK only while no value is
 * stored.
 */
public class NBMsa {
    private static final String TAG = "BELSANO mas";

    // 初始化Msa
    protected static void MsaInit(Context context) {
        Log.d(TAG, "调用了Msa Init");
        String oaid = getOAID(context);
        // The MSA query runs only while the cache is empty, so a stored OAID is never refreshed by
        // later calls.
        if (oaid == null || oaid.equals("")) {
            try {
                // The editor is created up front and captured by the callback, which writes and
                // commits only when the device reports support and a supplier is given.
                final SharedPreferences.Editor editor = context.getSharedPreferences("BELSANO_MSA", Context.MODE_PRIVATE).edit();
                MdidSdkHelper.InitSdk(context, true, new IIdentifierListener() {
                    @Override
                    public void OnSupport(boolean isSupport, IdSupplier idSupplier) {
                        if (idSupplier == null || !isSupport) {
                            Log.d(TAG, "MsaInit：  idSupplier为空或isSupported = " + isSupport + ",此机型可能不支持获取oaid相关参数。");
                        } else {
                            editor.putString("oaid", idSupplier.getOAID());
                            editor.commit();
                            Log.d(TAG, "MsaInit:  获取oaid相关,此机型支持获取。" + idSupplier.getOAID());
                        }
                    }
                });
            } catch (Exception Ex) {
                Log.d(TAG, "获取oaid相关参数时发生异常。");
            }
        }
    }

    // 获取OAID
    protected static String getOAID(Context context) {
        try {
            // Returns an empty string both when nothing is stored and when reading the preferences
            // throws.
            return context.getSharedPreferences("BELSANO_MSA",
                    Context.MODE_PRIVATE)
                    .getString("oaid", "");
        } catch (Exception Ex) {
            Log.d(TAG, "获取oaid时发生异常。");
            return "";
        }
    }
}
