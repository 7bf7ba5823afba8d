/*
 * Seeds a signed-in user 1, a goal of 20 and a count of 15 for today straight into preferences and
 * the content provider before building MainActivity, so that its first layout already reflects
 * them. It then measures and lays out the decor view at 1080 × 1920 px, walks the view tree to
 * print visible text, and draws the tree into an ARGB bitmap. NATIVE graphics mode is what lets
 * the draw produce real pixels in the PNG.
 */
package com.qualadex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import server.StandInServer;

/**
 * The start example: MainActivity in its host, Robolectric, with the stand-in server running and the
 * shipped content loaded. A user signs in, sets a goal of 20 and has answered 15 questions today;
 * prints the text on screen and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartExample {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The port comes from the app's own api_base_url, so the app's requests reach this server.
        StandInServer.start(app.getString(R.string.api_base_url));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(UserHelper.KEY_ACTIVE_USER, 1).commit();
        // The true flag is the one StudyGoalHelperTest shows uploading the goal, so the server has
        // to be running first.
        StudyGoalHelper.setUserStudyGoal(app, 20, true);
        ContentValues today = new ContentValues();
        // The row is keyed by the local date as yyyy-MM-dd, the same format TestData.answered
        // uses.
        today.put("date", DateFormatUtils.format(Calendar.getInstance(), "yyyy-MM-dd"));
        today.put("count", 15);
        app.getContentResolver().insert(AssetHelper.QUESTIONS_ANSWERED, today);

        // Robolectric's clock would otherwise be in 1970, so the app's "today" would not match the
        // row inserted above.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs posted work, such as data loads and fragment transactions, before the tree is
        // measured.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // 1080 × 1920 px is the 360 × 640 dp of the qualifiers at xxhdpi's 3× density.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        printText(root);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        StandInServer.stop();
    }

    /**
     * Walks the tree depth first and prints each shown, non-empty TextView on its own line, with
     * newlines turned into spaces. isShown is false when the view or any ancestor is not visible.
     * Empty or hidden TextViews are skipped, because they are not ViewGroups either.
     */
    private static void printText(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText().toString().replace('\n', ' '));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printText(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
