package com.belsano.main;

import android.content.Context;

/**
 * Process-start setup run by BELSANOApplication: the HTTP client, so requests work before the
 * game calls init.
 */
class BELSANOApplicationMethods {
    protected static void init(Context context) {
        NBHTTP.getInstance().init(context);
    }
}
