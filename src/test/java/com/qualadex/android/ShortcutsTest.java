/*
 * Checks that launching MainActivity turns the "shortcuts" navigation group into dynamic shortcuts
 * through ShortcutsHelper, and that a shortcut's intent opens MainActivity at its destination. The
 * shortcut helper reads the published list back from ShortcutManager by id. Renaming the group and
 * calling updateShortcuts clears the list.
 */
package com.qualadex.android;

import static com.qualadex.android.TestData.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShortcutsTest {

    /**
     * Returns null when no published shortcut has this id.
     */
    private ShortcutInfo shortcut(String id) {
        List<ShortcutInfo> shortcuts = app().getSystemService(ShortcutManager.class).getDynamicShortcuts();
        return shortcuts.stream().filter(shortcut -> shortcut.getId().equals(id)).findFirst().orElse(null);
    }

    @Test
    public void theShortcutsGroupBecomesTheDynamicShortcuts() {
        launch(null);
        assertEquals(3, app().getSystemService(ShortcutManager.class).getDynamicShortcuts().size());
        ShortcutInfo studyGoal = shortcut("2");
        assertEquals("Study goal", studyGoal.getShortLabel().toString());
        // Shortcut "2" has rank 1 and an icon from a resource, and its intent carries
        // ShortcutsHelper.ACTION with a deeplink URI whose destination is parsed by Utils.
        assertEquals(1, studyGoal.getRank());
        assertEquals(R.drawable.nav_icon_1, studyGoal.getIcon().getResId());
        assertEquals(ShortcutsHelper.ACTION, studyGoal.getIntent().getAction());
        assertEquals("internal_study_goal", Utils.parseDeeplinkUri(studyGoal.getIntent().getData()).getNavigationDestination());

        // After the group's key is renamed, updateShortcuts removes every dynamic shortcut instead
        // of keeping the old ones.
        editAsset("navigation_group", 2, "shortcuts", "other");
        ShortcutsHelper.updateShortcuts(app());
        assertTrue(app().getSystemService(ShortcutManager.class).getDynamicShortcuts().isEmpty());
    }

    @Test
    public void aShortcutOpensTheAppAtItsDestination() {
        launch(null);
        Intent intent = shortcut("3").getIntent();
        // The package manager must route the shortcut intent to MainActivity. Launching with that
        // same intent then has to show the progress screen.
        assertEquals(MainActivity.class.getName(), app().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        assertEquals("progress", shownScreen(launch(intent).get()));
    }
}
