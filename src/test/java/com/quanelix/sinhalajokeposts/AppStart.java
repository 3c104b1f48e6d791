/*
 * Runs the whole app once. The splash screen's download fills the database, and the number of
 * stored posts read afterwards sets how many the Dashboard grid must show. Each screen is then
 * captured as it stands.
 */
package com.quanelix.sinhalajokeposts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.quanelix.sinhalajokeposts.activities.Dashboard;
import com.quanelix.sinhalajokeposts.activities.SplashScreen;
import com.quanelix.sinhalajokeposts.database.DatabseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, the host here (README: mvn test -Dtest=AppStart): serves the
 * images of the stubs/database.json posts on localhost:8089, lets SplashScreen download them and
 * open Dashboard, prints what each screen shows and saves it as target/<screen>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        PostServer server = new PostServer(8089);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Gets the Intent the splash screen started, and that Intent is used to build Dashboard so
        // it receives the same extras.
        Intent next = SplashScreenTest.waitForNextActivity(splash);
        show(splash, ((TextView) splash.findViewById(R.id.count)).getText().toString());

        // Read from the same database the download wrote, so the wait below matches whatever the
        // server supplied.
        int stored = new DatabseHelper(splash).getMemeCount();
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class, next).setup().get();
        RecyclerView grid = dashboard.findViewById(R.id.recyclerView);
        // The check is "at least" rather than "equal", so the wait ends as soon as every stored
        // post is in the grid.
        DashboardTest.waitUntil(() -> grid.getAdapter().getItemCount() >= stored);
        TabLayout tabs = dashboard.findViewById(R.id.tab_layout);
        show(dashboard, "tabs " + tabs.getTabAt(0).getText() + " | " + tabs.getTabAt(1).getText() + " | "
                + tabs.getTabAt(2).getText() + "; memes grid holds " + grid.getAdapter().getItemCount() + " posts");
        server.stop();
    }

    private static void show(Activity activity, String text) throws Exception {
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out width and height, so the view must already be
        // measured, which setup() has done.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Files are named by activity class, so a second capture of the same screen overwrites the
        // first.
        String file = "target/" + activity.getClass().getSimpleName() + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(activity.getClass().getSimpleName() + ": " + text + " (" + file + ")");
    }
}
