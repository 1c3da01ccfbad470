// Stand-in for the Facebook SDK's com.facebook.login.widget.LoginButton (sign-in service). No
// login service is reachable here, so a click ends the login attempt as the SDK ends one the
// user cancelled: the login activity's RESULT_CANCELED goes through the CallbackManager to the
// registered callback's onCancel().
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginBehavior;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {
    /** The request code the SDK's login activity answers with. */
    private static final int LOGIN_REQUEST_CODE = 0xface;

    private final List<String> publishPermissions = new ArrayList<String>();
    private LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;
    private CallbackManager callbackManager;

    public LoginButton(Context context) {
        super(context);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPublishPermissions(List<String> permissions) {
        publishPermissions.clear();
        publishPermissions.addAll(permissions);
    }

    public void setLoginBehavior(LoginBehavior loginBehavior) {
        this.loginBehavior = loginBehavior;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback callback) {
        this.callbackManager = callbackManager;
        ((CallbackManager.Impl) callbackManager).register(LOGIN_REQUEST_CODE,
                new CallbackManager.ResultHandler() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        // Only a cancel reaches the callback; onSuccess and onError are never
                        // called here, unlike the SDK.
                        if (resultCode == Activity.RESULT_CANCELED) {
                            callback.onCancel();
                        }
                    }
                });
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        // No login activity is started: loginBehavior and publishPermissions only go into the log,
        // and the cancel is answered at once.
        Log.d("LoginButton", "login " + loginBehavior + " " + publishPermissions
                + ": no login service, cancelled");
        if (callbackManager != null) {
            callbackManager.onActivityResult(LOGIN_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        }
        return handled;
    }
}
