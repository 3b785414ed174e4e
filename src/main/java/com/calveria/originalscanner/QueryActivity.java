/*
 * Looks up stored records by code and lists each match's time, code and state. Tapping a row opens
 * QueryDetailActivity with that record's image path, face path and code. The text watcher keeps
 * searchString equal to the trimmed input. The search button queries DBHelper only for four or
 * more characters, and the results replace the list contents in place on the main thread.
 */
package com.calveria.originalscanner;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.calveria.originalscanner.controller.DBHelper;
import com.calveria.originalscanner.model.Record;
import com.calveria.originalscanner.utils.CommonUtils;
import com.calveria.originalscanner.view.CommonAdapter;
import com.calveria.originalscanner.view.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class QueryActivity extends MyBaseActivity {

    private EditText searchView;
    /**
     * Null until the text first changes, so pressing search before typing does nothing, not even
     * the short-input toast.
     */
    private String searchString;
    private CommonAdapter<Record> commonAdapter;
    private List<Record> recordQueryList;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query);
        context = this;
        searchView = findViewById(R.id.search_view);
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap makes the field focusable and gives it focus.
                searchView.setFocusable(true);
                searchView.requestFocus();
            }
        });

        ListView listView = findViewById(R.id.query_list);
        // The adapter keeps this instance; updateData clears and refills it rather than replacing
        // it.
        recordQueryList = new ArrayList<>();

        commonAdapter = new CommonAdapter<Record>(this, R.layout.item_query, recordQueryList) {
            @Override
            public void convert(ViewHolder holder, Record record, int position) {
                // Time is formatted by CommonUtils.formatTime; state and code are shown as stored.
                holder.setText(R.id.item_time, CommonUtils.formatTime(record.getTime()));
                holder.setText(R.id.item_query, record.getCode());
                holder.setText(R.id.item_out_state, record.getState());
            }
        };
        listView.setAdapter(commonAdapter);

        //顶部导航条
        Toolbar myToolbar = findViewById(R.id.toolbarQuery);
        setSupportActionBar(myToolbar);

        myToolbar.setTitle("底单查询");
        myToolbar.setTitleTextColor(Color.WHITE);
        myToolbar.setNavigationIcon(R.drawable.arrow_back_white_24);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //查询框
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Read from the field rather than from s; the text is the same. Trimming makes "
                // 1234 " count as four characters.
                searchString = searchView.getText().toString().trim();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        //查询结果点击
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes recordQueryList directly, since the adapter shows that list in
                // the same order.
                Record record = recordQueryList.get(position);
                Intent intent = new Intent(QueryActivity.this, QueryDetailActivity.class);
                // These extra keys must match the ones QueryDetailActivity reads: "path_img",
                // "path_face" and "code".
                intent.putExtra("path_img", record.getImgPath());
                intent.putExtra("path_face", record.getFacePath());
                intent.putExtra("code", record.getCode());
                startActivity(intent);
            }
        });
        //查询按钮
        findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchString != null) {
                    // "123" shows the toast and "1234" runs the query. Typing and then erasing
                    // everything leaves an empty string, which also shows the toast.
                    if (searchString.length() >= 4) {
                        updateData(searchString);
                    } else {
                        toastCenter(QueryActivity.this, "请输入至少4位单号");
                    }
                }
            }
        });
    }


    /**
     * The query runs on the main thread. The old results are cleared first, so a search with no
     * match leaves the list empty.
     */
    private void updateData(String queryString) {
        List<Record> records = DBHelper.getInstance().queryRecordByCode(queryString);
        recordQueryList.clear();
        recordQueryList.addAll(records);
        commonAdapter.notifyDataSetChanged();
    }
}
