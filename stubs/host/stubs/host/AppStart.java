/*
 * The start (README): runs the app as its host does, from its launcher SplashActivity, under
 * Robolectric, with the server stand-ins on loopback. It runs the main looper for
 * -Dstart.seconds (default 20) while the camera stand-in plays the frames of the folders that
 * its settings name, prints what the main screen shows and saves a screenshot of it to
 * -Dstart.screenshot (default target/main-screen.png). It sets no licence.
 */
package stubs.host;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calveria.originalscanner.R;
import com.calveria.originalscanner.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land") // the counter terminal's screen
public class AppStart {

    @Test
    public void start() throws Exception {
        DeviceHost host = new DeviceHost();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, SplashActivity.class.getName());
        host.launch(SplashActivity.class, launcher);
        host.run(Long.getLong("start.seconds", 20) * 1000);
        Activity screen = host.top();
        System.out.println("screen: " + screen.getClass().getSimpleName());
        print(screen, "status tip", R.id.tv_show_state, R.id.layout_show_out_message);
        print(screen, "station", R.id.tv_station_state, 0);
        print(screen, "last code", R.id.tv_show_number, 0);
        print(screen, "count", R.id.tv_out_number, 0);
        print(screen, "storage", R.id.tv_storage_space, 0);
        print(screen, "version", R.id.tv_version, 0);
        ListView list = screen.findViewById(R.id.list_daily_record);
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            System.out.println("day list: " + list.getAdapter().getItem(i));
        }
        String shot = System.getProperty("start.screenshot", "target/main-screen.png");
        host.screenshot(shot);
        System.out.println("screenshot: " + shot);
        host.close();
    }

    private static void print(Activity screen, String name, int id, int frame) {
        TextView view = screen.findViewById(id);
        if (view == null) return;
        View shown = frame == 0 ? view : screen.findViewById(frame);
        System.out.println(name + ": " + view.getText() + (shown.isShown() ? "" : " (hidden)"));
    }
}
