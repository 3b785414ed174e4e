/*
 * Shows one record's code as the toolbar title, and its scan image and face image in two touch
 * image views. The paths and code come from the intent extras that QueryActivity sets. An empty
 * code falls back to the generic title. A missing path, or one whose bitmap cannot be loaded,
 * leaves that view as the layout defines it.
 */
package com.calveria.originalscanner;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.calveria.originalscanner.utils.FileUtils;
import com.calveria.originalscanner.view.TouchImageView;

public class QueryDetailActivity extends MyBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query_detail);
        String path_img = getIntent().getStringExtra("path_img");
        String path_face = getIntent().getStringExtra("path_face");
        String code = getIntent().getStringExtra("code");

        Toolbar myToolbar = findViewById(R.id.toolbarQuery);
        setSupportActionBar(myToolbar);

        if (TextUtils.isEmpty(code)) {
            myToolbar.setTitle("底单明细");
        } else {
            myToolbar.setTitle(code);
        }
        myToolbar.setTitleTextColor(Color.WHITE);
        myToolbar.setNavigationIcon(R.drawable.arrow_back_white_24);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TouchImageView imageView1 = findViewById(R.id.image_view_scanner);
        TouchImageView imageView2 = findViewById(R.id.image_view_face);
        if (!TextUtils.isEmpty(path_img)) {
            // The bitmap is decoded on the main thread by FileUtils.getBitmapByPath; a null result
            // is skipped.
            Bitmap bitmap = FileUtils.getBitmapByPath(path_img);
            if (bitmap != null) {
                imageView1.setImageBitmap(bitmap);
            }
        }
        if (!TextUtils.isEmpty(path_face)) {
            Bitmap bitmap = FileUtils.getBitmapByPath(path_face);
            if (bitmap != null) {
                imageView2.setImageBitmap(bitmap);
            }
        }
    }
}
