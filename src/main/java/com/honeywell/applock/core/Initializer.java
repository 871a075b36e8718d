/*
 * Defines the contract for startup work, auto-login validation, password handling and a hint;
 * runInitialWork reports completion through the nested Callback.
 */
package com.honeywell.applock.core;

import android.content.Context;

public interface Initializer {
    boolean validateAutoLoginUser(Context context);

    void runInitialWork(Context context, Callback callback);

    String convertPassword(String password);

    boolean matchesPassword(String userPassword, String dbPassword);

    String getHint();

    public interface Callback {
        void onComplete();
    }
}
