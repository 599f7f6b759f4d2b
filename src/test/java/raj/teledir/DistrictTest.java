/*
 * Exercises the district picker: its list in each language, the refusal of the placeholder, what
 * is saved for a picked district, and how a refusing or missing server sends the user back to the
 * main screen.
 */
package raj.teledir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.Spinner;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DistrictTest extends TestSupport {

    @Test
    public void setStoresChosenDistrictAndOpensMain() throws Exception {
        choose("E", "");
        District district = start(District.class, null);
        Spinner names = district.findViewById(R.id.districts_name);
        assertEquals("Select District", names.getAdapter().getItem(0));
        assertEquals("Ajmer", names.getAdapter().getItem(2));
        // With the placeholder at position 0 still selected, Set only shows the prompt and starts
        // no screen.
        district.findViewById(R.id.button_set).performClick();
        assertEquals("Select District", alertMessage());
        assertEquals(null, nextScreen());

        // Position 2 is the second district, since position 0 is the placeholder.
        names.setSelection(2);
        district.findViewById(R.id.button_set).performClick();
        // Set saves the code together with both language forms of the name and the address, plus
        // phone and mail, which the contact screen later reads.
        assertEquals("102", preferences().getString("Dist_Code", ""));
        assertEquals("Ajmer", preferences().getString("Dist_Name", ""));
        assertEquals("अजमेर", preferences().getString("Dist_NameH", ""));
        assertEquals("Collectorate,Civil Lines,Ajmer 305001", preferences().getString("Dist_Addr", ""));
        assertEquals("कलेक्ट्रेट,सिविल लाइन्स,अजमेर 305001", preferences().getString("Dist_AddrH", ""));
        assertEquals("0145-2627000", preferences().getString("Dist_Phone", ""));
        assertEquals("collector.ajmer@example.org", preferences().getString("Dist_Mail", ""));
        assertEquals("MainActivity", nextScreen());
    }

    @Test
    public void listIsInHindiWhenHindiIsChosen() throws Exception {
        choose("H", "");
        District district = start(District.class, null);
        Spinner names = district.findViewById(R.id.districts_name);
        assertEquals("जिला चुनिए", names.getAdapter().getItem(0));
        assertEquals("जयपुर", names.getAdapter().getItem(1));
        assertEquals("सेट करें", ((Button) district.findViewById(R.id.button_set)).getText().toString());
    }

    @Test
    public void refusedOrUnreachableServerReturnsToMain() throws Exception {
        choose("E", "");
        // With the server refusing this token, the screen reports no records. With no server at
        // all, it reports the connection error. Both cases close the screen and return to main.
        withServer("another-token", () -> {
            assertTrue(start(District.class, null).isFinishing());
            assertEquals("No record found", ShadowToast.getTextOfLatestToast());
            assertEquals("MainActivity", nextScreen());
            return null;
        });
        withServer(null, () -> {
            assertTrue(start(District.class, null).isFinishing());
            assertEquals("Could not reach the server, please try again", ShadowToast.getTextOfLatestToast());
            assertEquals("MainActivity", nextScreen());
            return null;
        });
    }
}
