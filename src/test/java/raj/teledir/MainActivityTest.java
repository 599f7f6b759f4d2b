/*
 * Covers the main screen's start-up and navigation. That means the language prompt on first start
 * and after a language reset, the exit dialog, closing at once on a rooted device or without a
 * network, and the drawer menu opening each screen. Preferences are set through choose before each
 * start, and nextScreen names the activity that was launched.
 */
package raj.teledir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.widget.ExpandableListView;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends TestSupport {

    /**
     * The prompt is the latest dialog, an AlertDialog whose list holds Hindi at position 0 and
     * English at position 1.
     */
    private static ListView languagePrompt() {
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    @Test
    public void firstStartAsksLanguageThenDistrict() throws Exception {
        MainActivity main = start(MainActivity.class, null);
        ListView items = languagePrompt();
        assertEquals("हिंदी", items.getAdapter().getItem(0).toString());
        assertEquals("English", items.getAdapter().getItem(1).toString());
        // With no district stored yet, picking a language saves it, finishes the main screen and
        // moves on to the district picker.
        items.performItemClick(null, 1, 1);
        assertEquals("E", preferences().getString("Lang", ""));
        assertEquals("District", nextScreen());
        assertTrue(main.isFinishing());
    }

    @Test
    public void languageChoiceWithDistrictRestartsInThatLanguage() throws Exception {
        for (int item = 0; item < 2; item++) {
            // Lang is emptied so the prompt appears while a district is already set. Item 0 and
            // then item 1 test each language restarting MainActivity.
            choose("", "101");
            start(MainActivity.class, null);
            languagePrompt().performItemClick(null, item, item);
            assertEquals("MainActivity", nextScreen());
            MainActivity main = start(MainActivity.class, null);
            String body = text(main, R.id.Main_Text), footer = text(main, R.id.footer);
            // Only the English body starts with the English heading, so this holds true for item 1
            // and false for item 0.
            assertEquals(item == 1, body.startsWith("Aim of App"));
            assertEquals(item == 1 ? "Government Telephone Directory" : "सरकारी दूरभाष निर्देशिका", footer);
        }
    }

    @Test
    public void backShowsExitDialogInChosenLanguage() throws Exception {
        choose("H", "101");
        start(MainActivity.class, null).onBackPressed();
        assertEquals("क्या आप ऐप बंद करना चाहते हैं?", alertMessage());
    }

    @Test
    public void closesAtOnceOnRootedDeviceOrWithoutNetwork() throws Exception {
        // release-keys is a tag RootDetector does not flag; test-keys is one it treats as rooted.
        ShadowBuild.setTags("release-keys");
        assertFalse(start(MainActivity.class, null).isFinishing());
        ShadowBuild.setTags("test-keys");
        assertTrue(start(MainActivity.class, null).isFinishing());
        ShadowBuild.setTags("release-keys");
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes isNetworkAvailable false, so the screen closes as well.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertTrue(start(MainActivity.class, null).isFinishing());
    }

    @Test
    public void drawerMenuOpensEveryScreenInChosenLanguage() throws Exception {
        choose("E", "101");
        ExpandableListView menu = start(MainActivity.class, null).findViewById(R.id.lvExp);
        List<String> groups = new ArrayList<>();
        for (int i = 0; i < menu.getExpandableListAdapter().getGroupCount(); i++) {
            groups.add(menu.getExpandableListAdapter().getGroup(i).toString());
        }
        assertEquals(Arrays.asList("Home", "Search", "Language", "District", "Contact Us", "Disclaimer", "Feedback"), groups);
        menu.expandGroup(1);
        // Flat positions once Search is open: its four children follow it; Language (6) goes last.
        int[] positions = {0, 2, 3, 4, 5, 7, 8, 9, 10, 6};
        String[] screens = {"MainActivity", "Search_Dept", "Search_Desig", "Search_Cadre", "Search_Adv", "District",
                "Contactus", "Disclaimer_Activity", "Feedback", "MainActivity"};
        // Each click finishes the current screen and starts the one listed. Language is clicked
        // last because it clears Lang, which the final check confirms; every earlier click still
        // needs English labels.
        for (int i = 0; i < positions.length; i++) {
            menu.performItemClick(null, positions[i], 0);
            assertEquals(screens[i], nextScreen());
        }
        assertEquals("", preferences().getString("Lang", ""));
    }
}
