/*
 * Lists records that were not committed successfully and lets the user resubmit them as outbound
 * in one batch. onCreate loads the records from DBHelper on a background thread and copies them
 * into recordList on the UI thread. The commit button snapshots that list and calls
 * AuthBGZT.DoOut_BGZT for each record on a worker thread, updating each record's state, and the
 * database on success. It posts COMMIT_DONE after every record, so rows refresh one at a time.
 */
package com.calveria.originalscanner.settings;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.Toolbar;

import com.calveria.originalscanner.MyBaseActivity;
import com.calveria.originalscanner.R;
import com.calveria.originalscanner.common.L;
import com.calveria.originalscanner.controller.DBHelper;
import com.calveria.originalscanner.model.BGZTBindResult;
import com.calveria.originalscanner.model.Record;
import com.calveria.originalscanner.network.AuthBGZT;
import com.calveria.originalscanner.utils.CommonUtils;
import com.calveria.originalscanner.view.CommonAdapter;
import com.calveria.originalscanner.view.LoadingDialog;
import com.calveria.originalscanner.view.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class CommitActivity extends MyBaseActivity {

    private final static String TAG = "CommitActivity";

    private Context context;

    private RadioGroup radioGroup;

    private RadioButton rbCurrentDay;

    private RadioButton rbRecentThree;

    private RadioButton rbAll;

    private ListView listView;

    private CommonAdapter<Record> commonAdapter;

    /**
     * The same list instance the adapter holds. It is refilled with clear and addAll rather than
     * reassigned, so the adapter keeps seeing the current contents.
     */
    private List<Record> recordList = new ArrayList<>();

    private LoadingDialog loadingDialog;

    private static final int COMMIT_DONE = 111;

    /**
     * The field is initialized while the activity is constructed on the main thread, so myLooper()
     * is the main looper and adapter refreshes run there.
     */
    private final Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case COMMIT_DONE:
                    commonAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_commit);
        context = this;

        Toolbar myToolbar = findViewById(R.id.toolbarQuery);
        initToolbar(myToolbar, "补充上传");

        radioGroup = findViewById(R.id.commit_radio_group);
        rbCurrentDay = findViewById(R.id.rb_current_day);
        rbRecentThree = findViewById(R.id.rb_recent_three);
        rbAll = findViewById(R.id.rb_all);

        rbCurrentDay.setChecked(true);

        listView = findViewById(R.id.list_commit);

        loadingDialog = new LoadingDialog();

        findViewById(R.id.btn_commit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the records shown now; the list itself changes only on the main thread
                final List<Record> records = new ArrayList<>(recordList);
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        BGZTBindResult bindResult;
                        for (Record record : records) {
                            String orderID = record.getCode();
                            // Records are submitted one blocking call at a time, in list order, so
                            // a slow reply delays every record after it.
                            bindResult = AuthBGZT.DoOut_BGZT(orderID);

                            L.e("CommitActivity", String.valueOf(bindResult));

                            // Success needs a non-null result, status true and status code "F0".
                            // Any other combination skips the database update. A null result shows
                            // "未入库"; otherwise the server's message is shown.
                            if (bindResult == null || !bindResult.isStatus() || !bindResult.getStatusCode().equals("F0")) {
                                // no answer: the station is unreachable, as MainActivity shows it
                                record.setState(bindResult == null ? "未入库" : bindResult.getMessage());
                            } else {
                                record.setState("已出库");
                                // 修改数据库的状态
                                DBHelper.getInstance().updateRecordState(orderID, "已出库");
                            }
                            // Posted once per record. With an empty snapshot no message is sent,
                            // and only the dialog is dismissed.
                            handler.sendEmptyMessage(COMMIT_DONE);
                        }
                        // The dialog is closed after the whole loop, whether or not any record
                        // succeeded.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingDialog.dismiss();
                            }
                        });
                    }
                });
                thread.start();
                loadingDialog.show(context, "批量出库中，请稍后~", thread);
            }
        });

        commonAdapter = new CommonAdapter<Record>(context, R.layout.item_commit_record, recordList) {
            @Override
            public void convert(ViewHolder holder, Record item, int position) {
                holder.setText(R.id.item_record_time, CommonUtils.formatTime(item.getTime()));
                holder.setText(R.id.item_record_number, item.getCode());
                holder.setText(R.id.item_record_state, item.getState());
            }
        };

        listView.setAdapter(commonAdapter);

        // The initial load runs off the main thread. A commit pressed before it finishes submits
        // the still-empty snapshot.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Record> records = DBHelper.getInstance().queryRecordNotCommitSuccess();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        recordList.clear();
                        recordList.addAll(records);
                        commonAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
        thread.start();
    }
}
