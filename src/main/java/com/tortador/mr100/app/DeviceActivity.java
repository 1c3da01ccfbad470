/*
 * Shows the device's Wi-Fi name and password from AppManager's camera info in read-only fields,
 * refreshed on every resume. It offers a screen to change the password, opened only while TCP is
 * connected, and a factory reset dialog. It becomes the TCP listener on resume but handles no
 * replies. It registers with AppManager on create, unregisters on destroy and reports resume and
 * pause.
 */
package com.tortador.mr100.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.tortador.mr100.AppManager;
import com.tortador.mr100.R;
import com.tortador.mr100.tcp.MessageListener;
import com.tortador.mr100.tcp.TcpControl;
import com.tortador.mr100.view.LoadingDialog;
import com.tornerio.dialog.FactoryResetDialog;

public class DeviceActivity extends FragmentActivity implements View.OnClickListener, MessageListener {

    private AppManager deviceManager;
    private TcpControl connection;
    private EditText nameEdit;// 设备名称编辑框
    private EditText passwordEdit;// 设备密码编辑框
    private LinearLayout backLayout;// 返回
    private LinearLayout passwordLayout;// 修改设备密码
    private LinearLayout factoryResetLayout;
    private FactoryResetDialog resetDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);
        connection = TcpControl.getInstance(this);
        deviceManager = AppManager.getInstance();
        deviceManager.addActivity(this);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 设置 名字和密码
        nameEdit.setText(null == deviceManager.getCameraInfo() ? "" : deviceManager.getCameraInfo().getWifiName());
        passwordEdit.setText(null == deviceManager.getCameraInfo() ? ""
                : deviceManager.getCameraInfo().getWifiPassword());
        // Taking over as listener means TCP replies arriving while this screen is shown go to the
        // empty onMessage.
        connection.setListener(this);
        AppManager.getInstance().onActivityResumed();
    }

    /**
     * 初始化界面控件
     */
    private void initViews() {

        backLayout = (LinearLayout) findViewById(R.id.back_layout);
        backLayout.setOnClickListener(this);

        passwordLayout = (LinearLayout) findViewById(R.id.changer_password_layout);
        passwordLayout.setOnClickListener(this);

        factoryResetLayout = (LinearLayout) findViewById(R.id.factory_reset_layout);
        factoryResetLayout.setOnClickListener(this);

        // 设备名
        nameEdit = (EditText) findViewById(R.id.et_name);
        // The fields only display values; changes go through ChangeWifiActivity.
        nameEdit.setEnabled(false);
        // 设备密码
        passwordEdit = (EditText) findViewById(R.id.et_password);
        passwordEdit.setEnabled(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_layout:
                onBackPressed();
                break;
            case R.id.factory_reset_layout:
                showResetDialog();
                break;
            case R.id.changer_password_layout:
                // The connection is checked at click time. Without one, a short notice is shown
                // instead of opening the screen.
                if (TcpControl.getInstance(this).isConnected()) {
                    Intent intent = new Intent(DeviceActivity.this, ChangeWifiActivity.class);
                    startActivity(intent);
                } else {
                    LoadingDialog.show(this, this.getResources().getText(R.string.no_device), Toast.LENGTH_SHORT);
                }
                break;

        }
    }

    public void showResetDialog(){
        // A new dialog is created on each click and shown under the tag "fix_type".
        resetDialog = new FactoryResetDialog(this);
        resetDialog.setMessageResId(R.string.rest);
        resetDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Translucent_Origin);
        resetDialog.show(getSupportFragmentManager(), "fix_type");
    }

    /**
     * 返回TCP数据
     */
    public void onMessage(String json) {

    }
    @Override
    protected void onPause() {
        super.onPause();
        AppManager.getInstance().onActivityPaused();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        deviceManager.removeActivity(this);
    }
}
