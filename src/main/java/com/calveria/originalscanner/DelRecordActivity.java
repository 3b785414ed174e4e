/*
 * Lists the entries directly under Const.IMAGE_SAVE_PATH and lets the user tick entries and delete
 * them. A background thread scans the folder and posts the names to the main-thread handler, which
 * refills the adapter's list in place. The delete button starts a worker that empties and removes
 * each ticked entry, clears the selection, rescans and posts message 2 to close the loading
 * dialog. delList is shared: checkbox clicks change it on the main thread, and the delete worker
 * reads and clears it.
 */
package com.calveria.originalscanner;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.calveria.originalscanner.common.Const;
import com.calveria.originalscanner.common.L;
import com.calveria.originalscanner.view.CommonAdapter;
import com.calveria.originalscanner.view.LoadingDialog;
import com.calveria.originalscanner.view.ViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 查看、删除本地图片记录
 **/
public class DelRecordActivity extends MyBaseActivity {
    private static final String TAG = "MainDel";
    private ListView listView;
    private CommonAdapter<String> commonAdapter;
    private LoadingDialog loadingDialog;
    /**
     * Names currently shown. Only the handler changes it after initList, so it is touched only on
     * the main thread.
     */
    private List<String> recordList;
    /**
     * Names the user has ticked, as they appear in recordList.
     */
    private List<String> delList;

    /**
     * what 1 puts a rescan's names (obj) in the list; what 2 ends a deletion run. Both are posted
     * from background threads.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                recordList.clear();
                recordList.addAll((List<String>) msg.obj);
                commonAdapter.notifyDataSetChanged();
            } else if (msg.what == 2) {
                loadingDialog.dismiss();
                toastCenter(DelRecordActivity.this, "清理成功");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_del_record);
        listView = findViewById(R.id.list_del_record);
        delList = new ArrayList<>();
        loadingDialog = new LoadingDialog();

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_del).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //删除
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Deletion goes one level deep: the files directly inside a ticked
                        // directory are deleted, then the directory itself. A non-empty
                        // subdirectory fails to delete, which leaves the parent non-empty so its
                        // delete fails too.
                        for (String dir : delList) {
                            File filePath = new File(Const.IMAGE_SAVE_PATH + dir);
                            L.e(TAG, "DELETE FILE " + filePath.getPath());
                            if (filePath.exists()) {
                                File[] files = filePath.listFiles();
                                // listFiles() gives null for a plain file
                                if (files != null) {
                                    for (File file : files) {
                                        boolean delete = file.delete();
                                        L.e(TAG, file.getName() + " delete success?" + delete);
                                    }
                                }
                            }
                            // Also runs when the path is a plain file, which deletes it directly,
                            // or when it is missing, which returns false.
                            boolean delete = filePath.delete();
                            L.e(TAG, filePath.getName() + " delete success ? " + delete);
                        }
                        // the deleted names are no longer chosen
                        delList.clear();
                        // The rescan posts message 1, so deleted names drop out of the list before
                        // the dialog is closed by message 2.
                        updateFile();
                        handler.sendEmptyMessage(2);
                    }
                });
                th.start();
                loadingDialog.show(DelRecordActivity.this, "图片清理中，请稍后~", th);
            }
        });
        initList();
    }

    private void initList() {
        recordList = new ArrayList<>();
        // The adapter keeps this list instance; a rescan clears and refills it on the main thread
        // rather than replacing it.
        commonAdapter = new CommonAdapter<String>(this, R.layout.item_del_record, recordList) {
            @Override
            public void convert(ViewHolder holder, String record, int position) {
                holder.setText(R.id.item_time, record);
                CheckBox checkBox = (CheckBox) holder.getView(R.id.item_check);
                // Rows are recycled, so the tick is reset from delList on every bind rather than
                // kept from whichever name the row showed before.
                checkBox.setChecked(delList.contains(record));
                // The listener is replaced on each bind so it refers to the record this row now
                // shows.
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (checkBox.isChecked()) {
                            delList.add(record);
                        } else {
                            delList.remove(record);
                        }
                    }
                });
            }
        };
        listView.setAdapter(commonAdapter);

        // The first scan runs off the main thread; the list stays empty until its message 1
        // arrives.
        new Thread(new Runnable() {
            @Override
            public void run() {
                updateFile();
            }
        }).start();
    }

    /**
     * Runs on background threads. It builds a new list instead of touching recordList, and hands
     * it over through message 1. If the folder is missing or not a directory, no message is sent
     * and the list keeps what it showed.
     */
    private void updateFile() {
        List<String> names = new ArrayList<>();
        File file = new File(Const.IMAGE_SAVE_PATH);
        if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            // null when the folder cannot be read; the list then shows no entry
            if (files != null) {
                for (File childFile : files) {
                    // Inserting at index 0 reverses the order listFiles returns; [a, b, c] becomes
                    // [c, b, a].
                    names.add(0, childFile.getName());
                }
            }
            handler.obtainMessage(1, names).sendToTarget();
        }
    }
}
