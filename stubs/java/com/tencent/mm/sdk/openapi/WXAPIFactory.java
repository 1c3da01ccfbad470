// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.WXAPIFactory: builds the API object
// for an app id.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        // checkSignature is ignored here, whereas the real factory uses it to decide whether to
        // check WeChat's app signature.
        return new WXApiImpl(context, appId);
    }
}
