/*
 * Lets the user choose one of two barcode rules, shown as a pair of radio buttons, and save the
 * choice. The screen starts from the in-memory flag Const.scannerJDWithHZ, and the save button
 * writes the flag back to memory and to preferences.
 */
package com.calveria.originalscanner.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.calveria.originalscanner.MyBaseActivity;
import com.calveria.originalscanner.R;
import com.calveria.originalscanner.common.Const;
import com.calveria.originalscanner.utils.SPUtils;

public class ConfigBarcodeActivity extends MyBaseActivity {

    private RadioGroup radioGroup;
    private RadioButton rbWith, rbWithout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置主布局的 Content View
        setContentView(R.layout.activity_config_code);

        // 初始化标题栏
        Toolbar myToolbar = findViewById(R.id.toolbarQuery);
        initToolbar(myToolbar, "条码规则");


        radioGroup = findViewById(R.id.radio_group);
        rbWith = findViewById(R.id.rb_with);
        rbWithout = findViewById(R.id.rb_without);

        // Exactly one button starts checked, so the group always has a selection when save is
        // pressed.
        if (Const.scannerJDWithHZ) {
            rbWith.setChecked(true);
        } else {
            rbWithout.setChecked(true);
        }

        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is true only when rb_with is the checked button. Any other id,
                // including -1 for no selection, gives false.
                Const.scannerJDWithHZ = radioGroup.getCheckedRadioButtonId() == R.id.rb_with;
                // Memory is updated before preferences, so code in this process sees the new rule
                // even before the app restarts.
                SPUtils.put(Const.SP_PARAM_SCANNER_JD, Const.scannerJDWithHZ);
                toastCenter(ConfigBarcodeActivity.this, "保存成功");
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
