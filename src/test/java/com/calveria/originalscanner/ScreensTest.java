/*
 * Screen tests reached from the main screen and the settings: query and its detail pictures,
 * supplementary upload, station account, barcode rule, saved settings, activation, WiFi page,
 * cleaning old picture folders and the update offer. Each test starts the app or an activity
 * through DeviceHost, clicks views on the top activity and checks toasts, preferences, static
 * settings and database state.
 */
package com.calveria.originalscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.calveria.originalscanner.common.Const;
import com.calveria.originalscanner.controller.DBHelper;
import com.calveria.originalscanner.controller.MainController;
import com.calveria.originalscanner.model.Record;
import com.calveria.originalscanner.settings.ActiveDeviceActivity;
import com.calveria.originalscanner.settings.CommitActivity;
import com.calveria.originalscanner.settings.ConfigBGZTActivity;
import com.calveria.originalscanner.settings.ConfigBarcodeActivity;
import com.calveria.originalscanner.settings.SettingsActivity;
import com.calveria.originalscanner.utils.SPUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubs.host.DeviceHost;

/** The screens that the main screen and the settings open. */
public class ScreensTest extends AppTestBase {

    private void click(int id) {
        host.top().findViewById(id).performClick();
    }

    private void type(int id, String text) {
        ((EditText) host.top().findViewById(id)).setText(text);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Presses a button of the dialog on top; the dialog answers through the main looper. */
    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs the tasks queued on the main looper, so the button's handler and what it triggers
        // finish before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an entry of the single-choice dialog on top and confirms it. */
    private static void choose(int item) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        // Clicking a list item only selects it, so the positive button confirms the choice.
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void queryFindsTheRecordAndShowsItsTwoPictures() throws Exception {
        decoder().setLicenseActivatedForTest(true);
        startApp(STATION);
        show("9812345678904");
        // The scan is written to the database before its pictures, so the test waits for the
        // record first and then for both files.
        waitUntil(() -> !DBHelper.getInstance().queryRecordByCode("9812345678904").isEmpty());
        Record record = DBHelper.getInstance().queryRecordByCode("9812345678904").get(0);
        waitUntil(() -> new File(record.getImgPath()).exists() && new File(record.getFacePath()).exists());
        click(R.id.btn_query);
        ListView list = host.runUntil(QueryActivity.class, 5000).findViewById(R.id.query_list);
        type(R.id.search_view, "904");
        click(R.id.btn_search);
        // Three digits are too few, so the search gives a toast and leaves the list empty.
        assertEquals("请输入至少4位单号", toast());
        assertEquals(0, list.getAdapter().getCount());
        // Seven digits from the end of the code find the one record.
        type(R.id.search_view, "5678904");
        click(R.id.btn_search);
        assertEquals(1, list.getAdapter().getCount());
        // Opening the row leads to the detail screen, titled with the full code and showing both
        // pictures.
        list.performItemClick(null, 0, 0);
        QueryDetailActivity detail = host.runUntil(QueryDetailActivity.class, 5000);
        assertEquals("9812345678904", ((Toolbar) detail.findViewById(R.id.toolbarQuery)).getTitle());
        assertNotNull(((ImageView) detail.findViewById(R.id.image_view_scanner)).getDrawable());
        assertNotNull(((ImageView) detail.findViewById(R.id.image_view_face)).getDrawable());
    }

    @Test
    public void supplementaryUploadReportsTodaysPhotographedRecordsOut() throws Exception {
        MainActivity main = startApp(STATION);
        // a scan that was never reported out, as one made offline
        new MainController(main).insertRecord("9812345678904", System.currentTimeMillis(), () -> { });
        waitUntil(() -> DBHelper.getInstance().queryRecordNotCommitSuccess().size() == 1);
        click(R.id.btn_commit);
        ListView list = host.runUntil(CommitActivity.class, 5000).findViewById(R.id.list_commit);
        // The commit screen loads its list after opening, so the test waits for the row.
        waitUntil(() -> list.getAdapter().getCount() == 1);
        stationUnreachable(() -> {
            click(R.id.btn_commit);
            // With the station unreachable, the row becomes 未入库 and the record still counts as not
            // committed.
            waitUntil(() -> "未入库".equals(((Record) list.getAdapter().getItem(0)).getState()));
        });
        assertEquals(1, DBHelper.getInstance().queryRecordNotCommitSuccess().size());
        // The second commit reaches the station, which reports the parcel out and updates both the
        // row and the database.
        click(R.id.btn_commit);
        waitUntil(() -> "已出库".equals(((Record) list.getAdapter().getItem(0)).getState()));
        assertTrue(DeviceHost.servers().isOut("9812345678904"));
        assertEquals("已出库", DBHelper.getInstance().queryRecordByCode("9812345678904").get(0).getState());
    }

    @Test
    public void stationAccountNeedsBothCodesAndIsSaved() {
        MainActivity main = startApp(STATION);
        click(R.id.btn_config);
        ConfigBGZTActivity config = host.runUntil(ConfigBGZTActivity.class, 5000);
        // The screen starts with the saved device id filled in.
        assertEquals(DEVICE, ((TextView) config.findViewById(R.id.tv_bgzt_no)).getText().toString());
        type(R.id.tv_bgzt_no, "");
        click(R.id.btn_save_account);
        assertEquals("请输入设备编码", toast());
        type(R.id.tv_bgzt_no, "HBT0002");
        // A lone space counts as an empty station code, so the input is trimmed before the check.
        type(R.id.et_bgzt_account, " ");
        click(R.id.btn_save_account);
        assertEquals("请输入自提点编码", toast());
        type(R.id.et_bgzt_account, "37010202");
        click(R.id.btn_save_account);
        assertEquals("保存成功，请重启软件", toast());
        assertEquals("37010202", SPUtils.get(Const.SP_PARAM_BGZT, ""));
        assertEquals("HBT0002", SPUtils.get(Const.SP_DEVICE_ID, ""));
        // Saving finishes both this screen and the main screen, because the new account needs a
        // restart.
        assertTrue(config.isFinishing() && main.isFinishing());
    }

    @Test
    public void barcodeRuleDropsTheJdSuffix() {
        startApp(STATION);
        click(R.id.btn_settings);
        host.runUntil(SettingsActivity.class, 5000);
        click(R.id.setting_config_barcode);
        ConfigBarcodeActivity rule = host.runUntil(ConfigBarcodeActivity.class, 5000);
        // The rule screen starts on the with-suffix choice, matching the switch set to true before
        // each test.
        assertTrue(((RadioButton) rule.findViewById(R.id.rb_with)).isChecked());
        click(R.id.rb_without);
        click(R.id.btn_save);
        assertEquals("保存成功", toast());
        // Saving updates both the static switch and the stored preference.
        assertFalse(Const.scannerJDWithHZ);
        assertEquals(false, SPUtils.get(Const.SP_PARAM_SCANNER_JD, true));
    }

    @Test
    public void settingsAreSavedForTheNextStart() {
        startApp(STATION);
        click(R.id.btn_settings);
        SettingsActivity settings = host.runUntil(SettingsActivity.class, 5000);
        ((Switch) settings.findViewById(R.id.btn_open_identify)).performClick();
        assertEquals(true, SPUtils.get(Const.SP_PARAM_QRCODE, false));
        click(R.id.setting_image_quality);
        press(DialogInterface.BUTTON_POSITIVE);
        // confirmed as preselected, the setting stays as it was
        assertEquals(Const.storageImageQuality, ((TextView) settings.findViewById(R.id.tv_selected_quality)).getText().toString());
        click(R.id.setting_image_quality);
        choose(1);
        // Choosing index 1 stores that quality entry and shows it as the selected label.
        assertEquals(Const.imageQualityArray[1], SPUtils.get(Const.SP_STORAGE_IMAGE_QUALITY, ""));
        assertEquals(Const.imageQualityArray[1], ((TextView) settings.findViewById(R.id.tv_selected_quality)).getText());
        click(R.id.setting_scan_camera);
        choose(1);
        assertEquals("1280x720", SPUtils.get(Const.SP_PARAM_SCANNER, ""));
        // Camera size index 1 is 1280x720; it is stored and applied to the scanner size at once.
        assertEquals("1280x720", Const.selectedScannerSize.toString());
        click(R.id.btn_save_setting);
        // Saving the settings shows a dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void activationAndLicenceBackupAreRefusedByTheVendor() throws Exception {
        startApp(STATION);
        click(R.id.btn_settings);
        host.runUntil(SettingsActivity.class, 5000);
        click(R.id.setting_active);
        ActiveDeviceActivity active = host.runUntil(ActiveDeviceActivity.class, 5000);
        type(R.id.et_sn, " ");
        click(R.id.btn_save);
        // A blank SN is refused with a toast before any request is made.
        assertEquals("请输入SN号", toast());
        type(R.id.et_sn, "sn000123");
        click(R.id.btn_save);
        // The vendor rejects this SN, so the licence stays inactive.
        waitUntil(() -> "请按照产品铭牌输入正确的SN码".equals(toast()));
        assertFalse(decoder().isLicenseActivated());
        // A LicenseFile.v2c in the app's external files folder gives the import button a file to
        // send; the vendor refuses it as well.
        assertTrue(new File(active.getExternalFilesDir(null), "LicenseFile.v2c").createNewFile());
        click(R.id.btn_input_license);
        waitUntil(() -> "请联系售后".equals(toast()));
    }

    @Test
    public void withoutNetworkActivationOffersTheWifiPage() {
        startApp(STATION);
        // Marks the device offline, so activation opens the network dialog instead of the
        // activation screen.
        Const.isConnectedNetwork = false;
        click(R.id.btn_settings);
        host.runUntil(SettingsActivity.class, 5000);
        // this device's WiFi page is not the Settings app's WifiSettings class
        ComponentName wifi = new ComponentName("com.example.settings", "com.example.settings.Wifi");
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(wifi);
        IntentFilter wifiFilter = new IntentFilter(Settings.ACTION_WIFI_SETTINGS);
        wifiFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers an activity that answers ACTION_WIFI_SETTINGS with the default category, so
        // the intent resolves.
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(wifi, wifiFilter);
        // With checkActivities on, starting an intent that no activity resolves throws, so the
        // test also proves that the WiFi intent resolves.
        shadowOf(host.app).checkActivities(true);
        click(R.id.setting_active);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(host.app).getNextStartedActivity().getAction());
    }

    @Test
    public void cleaningDeletesTheChosenDayFolder() throws Exception {
        for (String name : new String[] {"2000-01-01", "2000-01-02"}) {
            File day = new File(Const.IMAGE_SAVE_PATH, name);
            day.mkdirs();
            // Two day folders, each holding one picture.
            new File(day, "9812345678904.png").createNewFile();
        }
        // as the low-space dialog's 现在去清理 opens it
        DelRecordActivity clean = host.launch(DelRecordActivity.class, new Intent());
        ListView list = clean.findViewById(R.id.list_del_record);
        // The list fills after the screen opens, so the test waits until it has more than one row.
        waitUntil(() -> list.getChildCount() > 1);
        // The first row's date text names the folder it will delete.
        File day = new File(Const.IMAGE_SAVE_PATH, ((TextView) list.getChildAt(0).findViewById(R.id.item_time)).getText().toString());
        ((CheckBox) list.getChildAt(0).findViewById(R.id.item_check)).performClick();
        click(R.id.btn_del);
        waitUntil(() -> "清理成功".equals(toast()));
        assertFalse(day.exists());
        // Gives the list time to refresh after the folder is deleted.
        host.run(200);
        // the row now in its place is not chosen
        assertFalse(((CheckBox) list.getChildAt(0).findViewById(R.id.item_check)).isChecked());
    }

    @Test
    public void newerVersionIsOffered() {
        startApp(STATION);
        // The version check answers after start-up with an alert dialog.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("发现新版本 v1.1",
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent update = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        // Confirming opens the new version's download link in a view intent.
        assertEquals("http://localhost/originalscanner-1.1.apk", update.getDataString());
    }
}
