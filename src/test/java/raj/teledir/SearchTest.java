/*
 * Runs each search screen against the fake server: department, designation, cadre and advanced
 * search. Each one first refuses a missing choice, then starts the results screen, whose WebView
 * page is checked. search follows the started intent into a fresh Search_Result, so each page
 * comes from the extras the search screen actually sent. The results screen is also started from a
 * hand-built intent to check the Hindi output, dialing, back navigation and the no-match path.
 */
package raj.teledir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.webkit.WebView;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SearchTest extends TestSupport {

    /** Presses Search and returns the page of the results screen that it starts. */
    private static String search(Activity screen) throws Exception {
        screen.findViewById(R.id.button_search).performClick();
        // Checking the started intent's class before starting it confirms that Search opens the
        // results screen.
        Intent intent = nextStarted();
        assertEquals(Search_Result.class.getName(), intent.getComponent().getClassName());
        return page(start(Search_Result.class, intent));
    }

    private static String page(Search_Result result) {
        return shadowOf((WebView) result.findViewById(R.id.searchresult_text)).getLastLoadDataWithBaseURL().data;
    }

    /** Opens a picker of the department or designation field and picks the first entry left by filter. */
    private static void pick(Activity screen, int field, String filter, int entries) throws Exception {
        // Clicking the field opens a picker dialog with a filter box. List filtering runs
        // asynchronously, so waitFor blocks until the filtered count reaches the expected number.
        screen.findViewById(field).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.x_list);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_typer)).setText(filter);
        waitFor(() -> list.getAdapter().getCount() == entries);
        list.performItemClick(null, 0, 0);
        // settle lets any work the pick starts finish before the next step reads the screen.
        settle();
    }

    private static void type(Activity screen, String name, String number) {
        ((EditText) screen.findViewById(R.id.X_Emp_Name)).setText(name);
        ((EditText) screen.findViewById(R.id.X_Emp_No)).setText(number);
    }

    @Test
    public void departmentSearchFindsPeopleOfPickedOffice() throws Exception {
        choose("E", "101");
        Search_Dept screen = start(Search_Dept.class, null);
        screen.findViewById(R.id.button_search).performClick();
        assertEquals("Select Department", alertMessage());
        // The filter Rev leaves one department; the office list is then picked from with no
        // filter.
        pick(screen, R.id.X_Dept_Type, "Rev", 1);
        assertEquals("Revenue", text(screen, R.id.X_Dept_Type));
        screen.findViewById(R.id.button_search).performClick();
        assertEquals("Please select an office", alertMessage());
        pick(screen, R.id.X_Office_Type, "", 1);
        assertEquals("Collectorate Jaipur", text(screen, R.id.X_Office_Type));
        String page = search(screen);
        // The header shows the office and its record count, 3 here, and a person from another
        // department must not appear.
        assertTrue(page.contains("Collectorate Jaipur</b></font> - 3 Records"));
        assertTrue(page.contains("Anil Sharma") && page.contains("Ramesh Kumar"));
        assertFalse(page.contains("Kavita Joshi"));

        // Loaded names may end in a space; the picked name is looked up as it was loaded.
        choose("H", "101");
        screen = start(Search_Dept.class, null);
        pick(screen, R.id.X_Dept_Type, "शिक्षा", 1);
        pick(screen, R.id.X_Office_Type, "", 1);
        assertTrue(search(screen).contains("कविता जोशी"));
    }

    @Test
    public void designationSearchFindsPeopleWithIt() throws Exception {
        choose("E", "101");
        Search_Desig screen = start(Search_Desig.class, null);
        screen.findViewById(R.id.button_search).performClick();
        assertEquals("Please select a designation", alertMessage());
        // The Education filter leaves one designation, and only its holder should be listed.
        pick(screen, R.id.X_Desig_Type, "Education", 1);
        String page = search(screen);
        assertTrue(page.contains("Kavita Joshi"));
        assertFalse(page.contains("Meena Verma") || page.contains("Anil Sharma"));

        choose("H", "101");
        screen = start(Search_Desig.class, null);
        pick(screen, R.id.X_Desig_Type, "जिला शिक्षा", 1);
        assertTrue(search(screen).contains("कविता जोशी"));
    }

    @Test
    public void cadreSearchFindsPeopleOfCadre() throws Exception {
        choose("E", "101");
        Search_Cadre screen = start(Search_Cadre.class, null);
        Spinner cadres = screen.findViewById(R.id.X_Cadre_Type);
        assertEquals("Select Cadre", cadres.getAdapter().getItem(0));
        screen.findViewById(R.id.button_search).performClick();
        assertEquals("Please select a cadre", alertMessage());
        // Position 2 is the second real cadre, since position 0 is the Select Cadre placeholder.
        cadres.setSelection(2);
        String page = search(screen);
        assertTrue(page.contains("Sunita Meena"));
        assertFalse(page.contains("Anil Sharma"));
    }

    @Test
    public void advancedSearchNeedsNameOrNumberAndBothNarrow() throws Exception {
        choose("E", "101");
        Search_Adv screen = start(Search_Adv.class, null);
        // Two letters and four digits both fall short, so the search is refused even though both
        // fields are filled.
        type(screen, "ab", "9414");
        screen.findViewById(R.id.button_search).performClick();
        assertEquals("Enter at least 3 letters of the name or 5 digits of the number", alertMessage());
        // A name alone is enough once it meets the length rule; only the expected person must come
        // back.
        type(screen, "sharma", "");
        String page = search(screen);
        assertTrue(page.contains("Anil Sharma"));
        assertFalse(page.contains("Anita Sharma") || page.contains("Sunita Meena"));
        // A full number alone also searches, and here it finds only its owner.
        type(screen, "", "9414000002");
        page = search(screen);
        assertTrue(page.contains("Sunita Meena"));
        assertFalse(page.contains("Anil Sharma"));
    }

    private static Intent results(String source, String name, String number) {
        // Source names the search screen to return to, as the back and no-match tests show. The
        // cadre, name and number carry the query.
        return new Intent(RuntimeEnvironment.getApplication(), Search_Result.class).putExtra("Source", source)
                .putExtra("cadre", "IAS").putExtra("nmToSearch", name).putExtra("tel", number);
    }

    @Test
    public void resultsInHindiDialTheirNumbersAndGoBack() throws Exception {
        choose("H", "101");
        Search_Result result = start(Search_Result.class, results("Adv", "", "9414000001"));
        String page = page(result);
        // Each number becomes a tel link with the country prefix added, so 9414000001 turns into
        // tel:+919414000001.
        assertTrue(page.contains("कलेक्ट्रेट जयपुर</b></font> - 1 रिकार्ड्स"));
        assertTrue(page.contains("<b>पद:</b></td><td valign='top'>जिला कलेक्टर"));
        assertTrue(page.contains("अनिल शर्मा") && page.contains("href=\"tel:+919414000001\""));
        WebView view = result.findViewById(R.id.searchresult_text);
        // Calling the WebViewClient directly acts like a tap on the link, which must start a dial
        // intent for the same number.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "tel:+919414000001");
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+919414000001", dial.getDataString());
        // Back returns to the screen named by Source, Adv here.
        result.onBackPressed();
        assertEquals("Search_Adv", nextScreen());
    }

    @Test
    public void noMatchShowsMessageAndReturnsToSearch() throws Exception {
        choose("E", "101");
        // No one matches this cadre query, so the results screen closes at once with a toast and
        // returns to Search_Cadre.
        assertTrue(start(Search_Result.class, results("Cadre", "Meena", "")).isFinishing());
        assertEquals("No record found", ShadowToast.getTextOfLatestToast());
        assertEquals("Search_Cadre", nextScreen());
    }

    @Test
    public void screensThatCannotLoadTheirListsReturnToMain() throws Exception {
        choose("E", "101");
        // With no server, each screen that loads a list when it starts closes with the error and
        // returns to main.
        withServer(null, () -> {
            for (Class<? extends Activity> screen : Arrays.asList(Search_Dept.class, Search_Desig.class, Search_Cadre.class, Feedback.class)) {
                assertTrue(start(screen, null).isFinishing());
                assertEquals("Could not reach the server, please try again", ShadowToast.getTextOfLatestToast());
                assertEquals("MainActivity", nextScreen());
            }
            return null;
        });
        // A stalled server also ends in closing, so a list load that never answers does not leave
        // the screen waiting.
        withStalledServer(() -> {
            assertTrue(start(Search_Cadre.class, null).isFinishing());
            assertEquals("MainActivity", nextScreen());
            return null;
        });
    }
}
