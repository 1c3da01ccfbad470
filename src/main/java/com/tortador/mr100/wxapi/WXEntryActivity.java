/*
 * Passes each intent to StartUpActivity.wxApi.handleIntent, both on create and on each new intent.
 * It finishes at once when no API object is set or the intent is not handled, and otherwise when
 * onReq or onResp is called.
 */
package com.tortador.mr100.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tortador.mr100.app.StartUpActivity;

/**
 * WeChat answers a share in this activity (the package WeChat looks for). A completed send sets
 * shareFinished, which the main screen reads on resume.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    public static boolean shareFinished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent from now on.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        if (StartUpActivity.wxApi == null || !StartUpActivity.wxApi.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            // Only ERR_OK sets the flag. The flag is static, and nothing here sets it back to
            // false.
            shareFinished = true;
        }
        finish();
    }
}
