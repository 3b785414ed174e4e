/*
 * Lets the user set the pickup-station code and the device number. The fields are prefilled from
 * the stored device number and Const.bgztCode. Saving checks that both are non-empty, updates
 * Const.bgztCode for the running process, persists both values, and then closes this screen and
 * MainActivity so the app restarts with the new settings.
 */
package com.calveria.originalscanner.settings;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.calveria.originalscanner.MainActivity;
import com.calveria.originalscanner.MyBaseActivity;
import com.calveria.originalscanner.R;
import com.calveria.originalscanner.common.Const;
import com.calveria.originalscanner.utils.SPUtils;

public class ConfigBGZTActivity extends MyBaseActivity {

    private EditText loginName;

    private EditText deviceNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_bgzt);

        Toolbar myToolbar = findViewById(R.id.toolbarQuery);
        initToolbar(myToolbar, "驿站账号配置");

        loginName = findViewById(R.id.et_bgzt_account);
        deviceNo = findViewById(R.id.tv_bgzt_no);

        // The stored value is cast to String. The "" default leaves the field blank before
        // anything has been saved.
        String number = (String) SPUtils.get(Const.SP_DEVICE_ID, "");

        deviceNo.setText(number);
        loginName.setText(Const.bgztCode);

        findViewById(R.id.btn_save_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String deviceNumber = deviceNo.getText().toString().trim();
                // Input is trimmed, so whitespace-only counts as empty. The device number is
                // checked first, so when both fields are empty only its prompt appears.
                if (TextUtils.isEmpty(deviceNumber)) {
                    toastCenter(ConfigBGZTActivity.this, "请输入设备编码");
                    return;
                }
                String loginNameVal = loginName.getText().toString().trim();
                if (TextUtils.isEmpty(loginNameVal)) {
                    toastCenter(ConfigBGZTActivity.this, "请输入自提点编码");
                    return;
                }
                // Only the station code is updated in memory. The device number is persisted but
                // assigned to no Const field here.
                Const.bgztCode = loginNameVal;
                SPUtils.put(Const.SP_PARAM_BGZT, loginNameVal, true);
                SPUtils.put(Const.SP_DEVICE_ID, deviceNumber, true);
                toastCenter(ConfigBGZTActivity.this, "保存成功，请重启软件");
                MainActivity.finishMain();
                finish();
            }
        });
    }
}
