/*
 * Stand-in for the captcha provider's SDK (an outside service, not rebuilt): it answers a
 * challenge with the validate value the backend stand-in checks, as if the user had solved it.
 */
package com.captcha;

import android.content.Context;

import java.math.BigInteger;
import java.security.MessageDigest;

public class CaptchaClient {
    public interface Listener {
        void onSuccess(String validate);

        void onFailed(String msg);
    }

    public static void verify(Context context, String gt, String challenge, Listener listener) {
        if (challenge == null || challenge.isEmpty()) {
            listener.onFailed("no challenge");
            return;
        }
        listener.onSuccess(validate(gt, challenge));
    }

    /** The value a solved challenge yields: MD5 of gt and challenge, in hex. */
    public static String validate(String gt, String challenge) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((gt + challenge).getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
