/*
 * Checks a scanned parcel out against two station systems and reports the result by sound, a
 * coloured tip banner and stored record state. MMYZ is tried first when logged in, and BGZT is the
 * fallback when it is bound. The shared static flags isConnectedNetwork, isBound and loginStatus
 * gate each path. startDoOutExpressThread does the network work on a background thread and posts
 * every view change through runOnUiThread. doOutExpress is a synchronous variant that only returns
 * success and updates the database. Each tip raises tipCount, so a delayed hide thread hides only
 * the tip it showed.
 */
package com.calveria.originalscanner.controller;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calveria.originalscanner.R;
import com.calveria.originalscanner.common.Const;
import com.calveria.originalscanner.common.L;
import com.calveria.originalscanner.model.BGZTBindResult;
import com.calveria.originalscanner.model.BGZTMail;
import com.calveria.originalscanner.model.BGZTQueryMultiResult;
import com.calveria.originalscanner.model.OutResult;
import com.calveria.originalscanner.model.Record;
import com.calveria.originalscanner.network.AuthBGZT;
import com.calveria.originalscanner.network.AuthMMYZ;
import com.calveria.originalscanner.utils.FileUtils;

import java.io.File;
import java.io.IOException;

import static com.calveria.originalscanner.common.Const.cortexDecoderCanUsed;
import static com.calveria.originalscanner.common.Const.isConnectedNetwork;
import static com.calveria.originalscanner.common.Const.outRecordList;
import static com.calveria.originalscanner.network.AuthBGZT.isBound;
import static com.calveria.originalscanner.network.AuthMMYZ.loginStatus;

/**
 * Subclasses must implement updateUI, which this class calls after check-outs and some failures,
 * each time from inside a runOnUiThread block.
 */
public abstract class StationController {
    private Activity activity;
    private TextView mBarcodeTextView;
    private SoundController mSoundController;
    private TextView mShowState;
    private LinearLayout mStationTip;
    private TextView stationState;
    private TextView stationStateMMYZ;
    private LinearLayout dividerTipLayout;
    private TextView tipNumberTextView;
    private int tipCount; // tips shown so far, so a hide timer hides only its own tip

    /**
     * Every view is looked up once here from the activity, so the activity's layout must already
     * contain these ids when the controller is built.
     */
    public StationController(Activity activity) {
        this.activity = activity;
        mSoundController = new SoundController(activity);
        mShowState = activity.findViewById(R.id.tv_show_state);
        dividerTipLayout = activity.findViewById(R.id.layout_divider_tip);
        tipNumberTextView = activity.findViewById(R.id.tv_tip_number);
        mStationTip = activity.findViewById(R.id.layout_show_out_message);
        stationState = activity.findViewById(R.id.tv_station_state);
        mBarcodeTextView = activity.findViewById(R.id.tv_show_number);
        stationStateMMYZ = activity.findViewById(R.id.tv_station_state_mmyz);
    }

    /**
     * Turns the label green with "在线" for each system that is bound or logged in, but never resets
     * a label to offline. When neither system is available, or the device is offline, a persistent
     * orange tip is shown instead.
     */
    public void stationState() {
        if (isConnectedNetwork) {
            if (isBound) {
                stationState.setText("在线");
                stationState.setBackgroundColor(Color.GREEN);
            }
            if (loginStatus) {
                stationStateMMYZ.setText("在线");
                stationStateMMYZ.setBackgroundColor(Color.GREEN);
            }
            // Checked separately from the two branches above, so the warning appears only when
            // both systems are unavailable.
            if (!isBound && !loginStatus) {
                tipOrange("未绑定驿站系统",false);
            }
        } else {
            tipOrange("设备未联网，可离线拍照",false);
        }
    }

    /**
     * Shows a persistent orange tip with no hide timer when the decoder is not activated;
     * otherwise nothing changes.
     */
    public void scannerState() {
        if (!cortexDecoderCanUsed) {
            tipOrange("设备未激活，请前往系统设置进行激活",false);
        }
    }

    /**
     * The connectivity and binding checks run on the caller's thread and only play a sound and
     * show an error tip. The MMYZ and BGZT calls themselves run on a new background thread.
     */
    public void startDoOutExpressThread(String barcode, Bitmap mCurrentBitmap, long time) {
        if (!isConnectedNetwork) {
            mSoundController.outParcelFail();

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tipError("设备未联网");
                }
            });
            return;
        }
        if (!isBound && !loginStatus) {
            mSoundController.bgztUnbind();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tipError("设备未绑定");
                }
            });
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null MMYZ result falls through to outBGZT, which checks isBound itself. For
                // example, with loginStatus true, isBound false and mmOut returning null, the flow
                // ends in outBGZT's last branch and the parcel is reported as "包裹未入库".
                if (loginStatus) {
                    OutResult mmyzChuResult = AuthMMYZ.mmOut(barcode);
                    if (mmyzChuResult != null) {
                        // A multi result shows the result's tip text under the divider and keeps
                        // the success tip for 15000 ms, against 5000 ms for a single parcel.
                        if (mmyzChuResult.getOutState().equals(OutResult.OutState.multi)) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dividerTipLayout.setVisibility(View.VISIBLE);
                                    tipNumberTextView.setVisibility(View.VISIBLE);
                                    tipNumberTextView.setText(mmyzChuResult.getTipText());
                                }
                            });
                            // The sound plays on the background thread between the two UI posts.
                            // Because runOnUiThread posts run in order, the number view is set
                            // before the success tip appears.
                            mSoundController.successMul();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tipSuccess("出库成功",15000);
                                    updateUI();
                                }
                            });
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dividerTipLayout.setVisibility(View.GONE);
                                    tipNumberTextView.setVisibility(View.GONE);
                                }
                            });
                            mSoundController.ok();
                            L.e("end play sound ok......");
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tipSuccess("出库成功",5000);
                                    updateUI();
                                }
                            });
                        }

                        // The database write happens on the background thread after the UI work is
                        // queued, so the UI may update before the state is stored.
                        DBHelper.getInstance().updateRecordState(barcode, "已出库", Const.MMYZ);
                    } else {
                        outBGZT(barcode, mCurrentBitmap, time);
                    }
                } else {
                    outBGZT(barcode, mCurrentBitmap, time);
                }
            }
        }).start();
    }

    /**
     * Returns false when offline or when neither system is available. Unlike the threaded path, it
     * plays no sound, shows no tip, does not touch outRecordList and does not call updateUI.
     */
    public boolean doOutExpress(String barcode) {
        if (!isConnectedNetwork) {
            return false;
        }
        if (!isBound && !loginStatus) {
            return false;
        }
        // Any non-null MMYZ result counts as success here, whatever its out state.
        if (loginStatus) {
            OutResult mmyzChuResult = AuthMMYZ.mmOut(barcode);
            if (mmyzChuResult != null) {
                DBHelper.getInstance().updateRecordState(barcode, "已出库", Const.MMYZ);
                return true;
            } else {
                return outBGZTWithResult(barcode);
            }
        } else {
            return outBGZTWithResult(barcode);
        }
    }

    /**
     * Uses the same success test as outBGZT: DoOut must report status true with code "F0", and
     * QueryMulti must return non-null. The rows of the query are not inspected.
     */
    private boolean outBGZTWithResult(String barcode) {
        if (isBound) {
            BGZTBindResult res = AuthBGZT.DoOut_BGZT(barcode);
            if (res != null && res.isStatus() && res.getStatusCode().equals("F0")) {
                BGZTQueryMultiResult queryMultiBgzt = AuthBGZT.QueryMulti_BGZT(barcode);
                if (queryMultiBgzt != null) {
                    DBHelper.getInstance().updateRecordState(barcode, "已出库", Const.BGZT);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Polls for storage path plus barcode plus ".png" up to 100 times, 30 ms apart, which is about
     * 3 s. For example, if the file appears at the fourth check, the upload starts after about 90
     * ms of sleeping. If the file never appears, the loop ends without uploading or logging.
     */
    public void startUploadImage(String barcode) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String strRoot = FileUtils.getStoragePath();
                    String fileName = strRoot + barcode + ".png";
                    File file = new File(fileName);
                    L.e("uploadImgBGZT " + barcode + " image file is exists?" + file.exists());

                    for (int i = 0; i < 100; i++) {
                        if (file.exists()) {
                            // Setting i to 100 ends the loop after this single upload.
                            i = 100;
                            AuthBGZT.uploadImgBGZT(barcode);
                        } else {
                            Thread.sleep(30);
                            file = new File(fileName);
                        }
                    }
                } catch (IOException | InterruptedException e) {
                    L.e("startUploadImage err:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Runs on the background thread started by startDoOutExpressThread, so every view change goes
     * through runOnUiThread. When the system is bound, the DoOut response splits the flow into
     * success, known refusal messages, and no usable response.
     */
    private void outBGZT(final String barcode, Bitmap mCurrentBitmap, long time) {
        if (isBound) {
            BGZTBindResult res = AuthBGZT.DoOut_BGZT(barcode);
            if (res != null && res.isStatus() && res.getStatusCode().equals("F0")) {
                BGZTQueryMultiResult queryMultiBgzt = AuthBGZT.QueryMulti_BGZT(barcode);
                if (queryMultiBgzt != null) {
                    //包裹出库成功
                    updateDailyRecordList(barcode, "已出库");
                    final StringBuilder stringBuilder = new StringBuilder();
                    // Non-empty rows mean several parcels. Their goods numbers are listed
                    // together, and the tip stays up for 15 s.
                    if (queryMultiBgzt.getRows() != null && queryMultiBgzt.getRows().size() != 0) {
                        for (BGZTMail mail : queryMultiBgzt.getRows()) {
                            // Each number is followed by two spaces, so rows "A12" and "B07" build
                            // "A12  B07  " before the substring in the UI post drops its final
                            // character.
                            stringBuilder.append(mail.getGoodsNum()).append("  ");
                        }

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dividerTipLayout.setVisibility(View.VISIBLE);
                                tipNumberTextView.setVisibility(View.VISIBLE);
                                tipNumberTextView.setText(stringBuilder.substring(0, stringBuilder.length() - 1));
                            }
                        });
                        mSoundController.successMul();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tipSuccess("出库成功",15000);
                                updateUI();
                            }
                        });
                    } else {
                        L.e("begin play sound ok......");
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dividerTipLayout.setVisibility(View.GONE);
                                tipNumberTextView.setVisibility(View.GONE);
                            }
                        });
                        mSoundController.ok();
                        L.e("end play sound ok......");
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tipSuccess("出库成功",5000);
                                updateUI();
                            }
                        });
                    }
                    // This runs only after a confirmed check-out, and the photo upload starts
                    // after the database write. The upload thread waits for the image file to
                    // exist.
                    DBHelper.getInstance().updateRecordState(barcode, "已出库", Const.BGZT);
                    startUploadImage(barcode);
                } else {
                    //播放出库失败音频
                    mSoundController.other();
                    updateDailyRecordList(barcode, "出库失败");
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tipError(res.getMessage());
                            updateUI();
                        }
                    });
                }
            } else if (res != null && res.getMessage() != null) {
                if (res.getMessage().contains("邮件已出库")) {
                    mSoundController.bgztRepeat();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tipError("邮件已出库");
                        }
                    });
                } else if (res.getMessage().contains("邮件未入库")) {
                    mSoundController.bgztNotIn();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tipError("邮件未入库");
                        }
                    });
                } else if (res.getMessage().contains("身份码错误")) {
                    mSoundController.bgztIdentifyError();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tipError("身份码错误");
                        }
                    });
                } else if (res.getMessage().contains("不支持身份码")) {
                    mSoundController.bgztNotSupport();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tipError("不支持身份码");
                        }
                    });
                } else {
                    mSoundController.other();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tipError(res.getMessage());
                        }
                    });
                }
            } else {
                //包裹未入库
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateUI();
                    }
                });
                mSoundController.bgztNotIn();
                DBHelper.getInstance().updateRecordState(barcode, "未入库", "");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tipError("包裹未入库");
                    }
                });
            }
        } else {
            //包裹未入库
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateUI();
                }
            });
            mSoundController.bgztNotIn();
            DBHelper.getInstance().updateRecordState(barcode, "未入库", "");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tipError("包裹未入库");
                }
            });
        }
    }

    /**
     * Only the first record whose code equals the barcode is updated; later duplicates are left as
     * they are, and no match means no change. The whole list is then logged.
     */
    private void updateDailyRecordList(String barcode, String stateMsg) {
        for (Record record : outRecordList) {
            if (record.getCode().equals(barcode)) {
                record.setState(stateMsg);
                break;
            }
        }
        for (Record record : outRecordList) {
            L.e(record.toString());
        }
    }

    public abstract void updateUI();

    /**
     * Green tip that hides after time ms, unless a newer tip replaces it first.
     */
    private void tipSuccess(String msg,int time) {
        tipGreen(msg, true,time);
    }

    /**
     * Red tip with a fixed 5000 ms hide delay.
     */
    private void tipError(String msg) {
        tipOrange(msg, true);
    }

    /**
     * With isGone true, the barcode view is shown and a new thread hides the tip after time ms,
     * unless a newer tip is shown by then. With false, the tip stays until replaced, which suits
     * device-status messages.
     */
    private void tipGreen(String msg, boolean isGone,int time) {
        // For example, tip A is shown with tip 3 and 15000 ms, and tip B arrives 2 s later, making
        // tipCount 4. When A's timer fires, 3 does not equal 4, so B stays visible until its own
        // timer hides it.
        final int tip = ++tipCount;
        mShowState.setText(msg);
        mStationTip.setBackgroundResource(R.drawable.shape_bg_green);
        mStationTip.setVisibility(View.VISIBLE);
        /* true:成功或者失败；  false: 设备状态 */
        if (isGone) {
            mBarcodeTextView.setVisibility(View.VISIBLE);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // An interrupt only cuts the wait short; the hide check still runs
                        // afterwards.
                        Thread.sleep(time);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (tip == tipCount) mStationTip.setVisibility(View.GONE);
                        }
                    });
                }
            }).start();
        } else {
            mBarcodeTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Same as tipGreen but with the red background and a fixed 5000 ms delay. With isGone false
     * the tip stays up and the barcode view is hidden, which stationState and scannerState use for
     * device-status messages.
     */
    private void tipOrange(String msg, boolean isGone) {
        final int tip = ++tipCount;
        mShowState.setText(msg);
        mStationTip.setBackgroundResource(R.drawable.shape_bg_red);
        mStationTip.setVisibility(View.VISIBLE);
        /* true:成功或者失败；  false: 设备状态 */
        if (isGone) {
            mBarcodeTextView.setVisibility(View.VISIBLE);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (tip == tipCount) mStationTip.setVisibility(View.GONE);
                        }
                    });
                }
            }).start();
        } else {
            mBarcodeTextView.setVisibility(View.GONE);
        }
    }

}
