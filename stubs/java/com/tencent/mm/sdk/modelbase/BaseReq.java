// Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelbase.BaseReq: a request from WeChat.
package com.tencent.mm.sdk.modelbase;

public class BaseReq {
    public String transaction;
}
