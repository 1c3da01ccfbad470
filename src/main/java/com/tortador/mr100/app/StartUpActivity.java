/*
 * Launch screen that starts the TCP service, initializes the Facebook and WeChat SDKs, then sends
 * the user on. When the "setup_type" flag in CacheStore is set, a LaunchHandler message opens
 * H264Activity. The message is delayed 1.2 seconds with a setup image on the first start and sent
 * at once otherwise. When the flag is not set, GuideActivity opens with a first-time extra
 * instead, and onDestroy drops any pending launch message.
 */
package com.tortador.mr100.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.tortador.mr100.AppManager;
import com.tortador.mr100.R;
import com.tortador.mr100.tcp.TcpControl;
import com.tortador.mr100.util.CacheStore;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tornerio.core.AppConfig;

/**
 * 加载启动页
 */
public class StartUpActivity extends Activity {

    private LaunchHandler launchHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_up);

        // 开启服务
        AppConfig.init(this);
        TcpControl.getInstance(this).startService();

        //初始化FB
        FacebookSdk.sdkInitialize(getApplicationContext());
        //FB活动分析
        AppEventsLogger.activateApp(this);
        //FB获取统一回调接口
        callbackManager = CallbackManager.Factory.create();

        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        // 将应用的appId注册到微信
        wxApi.registerApp("YOUR_WECHAT_APP_ID");

        if(launchHandler == null) {
            launchHandler = new LaunchHandler();
        }
        if(CacheStore.getBoolean(getApplicationContext(), "setup_type")){
            // The first-start flag is read and then cleared, so only the first pass through this
            // branch shows the setup image and waits 1200 ms.
            if(AppManager.getInstance().isFirstStart()){
                findViewById(R.id.start_up_img)
                        .setBackgroundResource(R.drawable.setup);
                AppManager.getInstance().setFirstStart(false);
                launchHandler.sendEmptyMessageDelayed(0, 1200);
            }else {
                launchHandler.sendEmptyMessage(0);
            }

        }else {

            // Cleared here too, so a later pass through the flagged branch goes straight to
            // H264Activity.
            AppManager.getInstance().setFirstStart(false);

            Intent intent = new Intent(StartUpActivity.this, GuideActivity.class);
            Bundle extras = new Bundle();
            extras.putBoolean("setup_novice_guide_isFirst", true);
            intent.putExtras(extras);
            startActivity(intent);
            finish();
        }


    }


    /**
     * Public static, so any class can read the SDK handles created in onCreate; each onCreate
     * replaces them.
     */
    public static IWXAPI wxApi = null;
    /** FB */
    public static CallbackManager callbackManager = null;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending message stops a delayed launch from opening H264Activity after this
        // screen is gone.
        if(launchHandler.hasMessages(0)) {
            launchHandler.removeMessages(0);
        }
    }

    /**
     * 处理页面加载
     */
    class LaunchHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Message 0 is the only one handled; it opens the main screen and finishes
                    // this one so Back does not return here.
                    startActivity(new Intent(StartUpActivity.this, H264Activity.class));
                    finish();
                    break;
            }
        }
    }

}
