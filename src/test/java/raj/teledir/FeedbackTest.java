/*
 * Drives the feedback form through its field checks, a reset, a refused submit and a stalled
 * submit, and also checks the HTML page of the disclaimer screen. The helpers fill fields, press
 * Submit and call settle before reading the alert, so each assertion sees the outcome of a
 * finished submit.
 */
package raj.teledir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL;

public class FeedbackTest extends TestSupport {

    private static void fill(Feedback screen, int field, String value) {
        ((EditText) screen.findViewById(field)).setText(value);
    }

    /** Fills every field of the form, so that a submit sends it. */
    private static void fillForm(Feedback screen) {
        fill(screen, R.id.X_Feedback_Name, "Ram");
        fill(screen, R.id.X_Feedback_Number, "9414012345");
        fill(screen, R.id.X_Feedback_Comment, "Add an office");
        ((Spinner) screen.findViewById(R.id.X_Feedback_Service_Type)).setSelection(1);
    }

    /**
     * Returns the text of the latest alert, which is the validation message when a field is
     * missing.
     */
    private static String submit(Feedback screen) throws Exception {
        screen.findViewById(R.id.X_Feedback_Submit).performClick();
        settle();
        return alertMessage();
    }

    @Test
    public void submitChecksEachFieldThenSendsFeedback() throws Exception {
        // Hindi is chosen so the prompts and the category list are checked in Hindi; category
        // position 0 is the placeholder.
        choose("H", "101");
        Feedback screen = start(Feedback.class, null);
        Spinner categories = screen.findViewById(R.id.X_Feedback_Service_Type);
        assertEquals("श्रेणी चुनिए", categories.getAdapter().getItem(0));
        assertEquals("गलत नंबर", categories.getAdapter().getItem(1));
        // Each submit reports only the first missing field, in the order name, number, category,
        // comment. Filling the fields one at a time therefore walks through all four messages.
        assertEquals("कृपया अपना नाम लिखें", submit(screen));
        fill(screen, R.id.X_Feedback_Name, "राम शर्मा");
        assertEquals("कृपया अपना मोबाइल नंबर लिखें", submit(screen));
        fill(screen, R.id.X_Feedback_Number, "9414012345");
        assertEquals("कृपया श्रेणी चुनिए", submit(screen));
        categories.setSelection(2);
        assertEquals("कृपया अपना सुझाव लिखें", submit(screen));
        fill(screen, R.id.X_Feedback_Comment, "नया कार्यालय जोड़ें");
        submit(screen);
        assertEquals("धन्यवाद, आपका सुझाव भेज दिया गया है", ShadowToast.getTextOfLatestToast());
        // The fake server's last stored record is the one just sent. CatCode carries the spinner
        // position, 2 here.
        JSONObject kept = server.feedback().get(server.feedback().size() - 1);
        assertEquals("राम शर्मा|9414012345|2|नया कार्यालय जोड़ें", kept.getString("nm") + "|" + kept.getString("mobno")
                + "|" + kept.getString("CatCode") + "|" + kept.getString("feedback"));
        // After a successful send the form is cleared and the category goes back to the
        // placeholder.
        assertEquals("", text(screen, R.id.X_Feedback_Name));
        assertEquals(0, categories.getSelectedItemPosition());
    }

    @Test
    public void resetClearsFormAndRefusedSubmitShowsError() throws Exception {
        choose("E", "101");
        Feedback screen = start(Feedback.class, null);
        fill(screen, R.id.X_Feedback_Name, "Ram");
        fill(screen, R.id.X_Feedback_Comment, "Add an office");
        screen.findViewById(R.id.X_Feedback_Reset).performClick();
        assertEquals("", text(screen, R.id.X_Feedback_Name) + text(screen, R.id.X_Feedback_Comment));
        fillForm(screen);
        // A refused submit shows the connection error and, as the check after the block confirms,
        // keeps what was typed.
        withServer("another-token", () -> {
            submit(screen);
            assertEquals("Could not reach the server, please try again", ShadowToast.getTextOfLatestToast());
            return null;
        });
        assertEquals("Ram", text(screen, R.id.X_Feedback_Name));
    }

    @Test
    public void stalledSubmitKeepsScreenAnsweringThenShowsError() throws Exception {
        choose("E", "101");
        Feedback screen = start(Feedback.class, null);
        fillForm(screen);
        // The server never answers here. The click must return within 2.5 seconds with a progress
        // dialog showing, which shows the request does not block the UI thread. settle then waits
        // until the submit gives up with the error.
        withStalledServer(() -> {
            long begun = System.currentTimeMillis();
            screen.findViewById(R.id.X_Feedback_Submit).performClick();
            assertTrue(System.currentTimeMillis() - begun < 2500);
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
            settle();
            assertEquals("Could not reach the server, please try again", ShadowToast.getTextOfLatestToast());
            return null;
        });
        assertEquals("Ram", text(screen, R.id.X_Feedback_Name));
    }

    @Test
    public void disclaimerShowsItsHtmlInChosenLanguage() throws Exception {
        choose("H", "101");
        Disclaimer_Activity screen = start(Disclaimer_Activity.class, null);
        assertEquals("अस्वीकरण", text(screen, R.id.textView_Title));
        assertEquals("सरकारी दूरभाष निर्देशिका", text(screen, R.id.footer));
        // Robolectric keeps the last loadDataWithBaseURL call, so the test reads the exact page,
        // type and encoding passed to the WebView.
        LoadDataWithBaseURL page = shadowOf((WebView) screen.findViewById(R.id.disclaimer_text)).getLastLoadDataWithBaseURL();
        assertEquals("text/html UTF-8", page.mimeType + " " + page.encoding);
        assertTrue(page.data.startsWith("<html><body style='text-align:justify'><p>इस निर्देशिका में"));
    }
}
