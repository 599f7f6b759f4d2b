/*
 * Builds the drawer's two-level menu and supplies the app's user-facing strings, picking each from
 * an English and a Hindi pair by the language saved in private preferences. Every text call reads
 * the preference again, so a new language shows up the next time a string is asked for, with no
 * new helper. A menu click finishes the current activity before starting its target, so moving
 * through the menu replaces the screen rather than stacking on it. The same preference file also
 * holds the district code that getDistCode returns.
 */
package raj.teledir;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ExpandableListView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Reads the choices stored in "MyTeleData", fills the drawer menu and gives every screen its texts
 * in the chosen language: English when "Lang" is "E", Hindi otherwise.
 */
public class SearchHelper {
    // Screens opened by the menu groups; the Search group (1) expands and Language (2) asks again.
    private static final Class<?>[] GROUP_SCREENS = {MainActivity.class, null, MainActivity.class, District.class,
            Contactus.class, Disclaimer_Activity.class, Feedback.class};
    /**
     * Indexed by child position under the Search group, so the child labels built in setupMenu
     * must keep this order.
     */
    private static final Class<?>[] SEARCH_SCREENS = {Search_Dept.class, Search_Desig.class, Search_Cadre.class,
            Search_Adv.class};

    private final ExpandableListView menu;
    private final Activity activity;

    public SearchHelper(ExpandableListView menu, Activity activity) {
        this.menu = menu;
        this.activity = activity;
    }

    /**
     * Every call opens the same private file that other screens write Lang and Dist_Code into, as
     * the tests show for the language prompt and the district picker.
     */
    private SharedPreferences preferences() {
        return activity.getSharedPreferences("MyTeleData", Context.MODE_PRIVATE);
    }

    /**
     * Any stored value other than exactly "E", including no stored choice at all, selects the
     * Hindi text.
     */
    private String text(String english, String hindi) {
        return getLanguage().equals("E") ? english : hindi;
    }

    /**
     * finish only marks the activity to close, so starting the next screen from it still works,
     * and the new screen takes its place.
     */
    private void open(Class<?> screen) {
        activity.finish();
        activity.startActivity(new Intent(activity, screen));
    }

    public void setupMenu() {
        // The group labels are listed in GROUP_SCREENS order, so group n opens GROUP_SCREENS[n].
        // Reordering one list without the other sends clicks to the wrong screen.
        List<String> groups = Arrays.asList(text("Home", "मुख्य पृष्ठ"), text("Search", "खोजें"),
                text("Language", "भाषा"), text("District", "जिला"), text("Contact Us", "संपर्क करें"),
                text("Disclaimer", "अस्वीकरण"), text("Feedback", "सुझाव"));
        HashMap<String, List<String>> children = new HashMap<String, List<String>>();
        // Only the Search group, index 1, gets children, keyed by its translated label so the
        // adapter can find them. For example, child 2 is Cadre and opens SEARCH_SCREENS[2],
        // Search_Cadre.
        children.put(groups.get(1), Arrays.asList(text("Department", "विभाग"), text("Designation", "पद"),
                text("Cadre", "कैडर"), text("Advanced", "विस्तृत खोज")));
        menu.setAdapter(new ExpandableResultAdapter(activity, groups, children));
        menu.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int group, long id) {
                // Returning false for the Search group lets the list expand or collapse it by
                // itself instead of opening a screen.
                if (GROUP_SCREENS[group] == null) {
                    return false;
                }
                if (group == 2) {
                    // An empty Lang is what makes MainActivity show the language prompt, as its
                    // tests show. commit writes at once, so the reopened screen sees the removal.
                    preferences().edit().remove("Lang").commit();
                }
                open(GROUP_SCREENS[group]);
                return true;
            }
        });
        menu.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int group, int child, long id) {
                // The group is ignored because only Search has children, so child alone indexes
                // SEARCH_SCREENS.
                open(SEARCH_SCREENS[child]);
                return true;
            }
        });
    }

    /**
     * Returns an empty string until a language is stored and again after Language clears it.
     */
    public String getLanguage() {
        return preferences().getString("Lang", "");
    }

    public String getDistCode() {
        return preferences().getString("Dist_Code", "");
    }

    public boolean isNetworkAvailable() {
        NetworkInfo network = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // A null active network counts as offline, the same as a network that exists but is not
        // connected.
        return network != null && network.isConnected();
    }

    public String getLoadingMessage() {
        // Like every getter below, this re-reads the language on each call, so a screen that keeps
        // a returned string keeps it in the old language.
        return text("Loading, please wait...", "लोड हो रहा है, कृपया प्रतीक्षा करें...");
    }

    public String getErrorMessage() {
        return text("Could not reach the server, please try again", "सर्वर से संपर्क नहीं हो सका, कृपया पुनः प्रयास करें");
    }

    public String getNoDataMessage() {
        return text("No record found", "कोई रिकॉर्ड नहीं मिला");
    }

    public String noConnectionMessage() {
        return text("Internet connectivity is not available", "इन्टरनेट कनेक्टिविटी उपलब्ध नहीं है");
    }

    public String getFooterText() {
        return text("Government Telephone Directory", "सरकारी दूरभाष निर्देशिका");
    }

    public String getEmpNameHint() {
        return text("Employee name", "कार्मिक का नाम");
    }

    public String getEmpNoHint() {
        return text("Phone or mobile number", "फोन या मोबाइल नंबर");
    }

    public String getResetLabel() {
        return text("Reset", "रीसेट");
    }

    public String getSearchLabel() {
        return text("Search", "खोजें");
    }

    public String getLanguagePromptText() {
        return text("Choose Language", "भाषा चुनिए");
    }

    public String getExitTitle() {
        return text("Exit", "बाहर निकलें");
    }

    public String getExitMessage() {
        return text("Do you want to close the app?", "क्या आप ऐप बंद करना चाहते हैं?");
    }

    public String getExitYes() {
        return text("Yes", "हाँ");
    }

    public String getExitNo() {
        return text("No", "नहीं");
    }

    public String getTitleText() {
        return text("Telephone Directory", "दूरभाष निर्देशिका");
    }

    public String getContactUsTitle() {
        return text("Contact Us", "संपर्क करें");
    }

    public String getDisclaimerTitle() {
        return text("Disclaimer", "अस्वीकरण");
    }

    public String getDisclaimerText() {
        // The text is a fragment of HTML paragraphs for a WebView; the disclaimer test shows it
        // wrapped in an html body before loading.
        return text("<p>The names, designations and telephone numbers in this directory are given by the offices "
                        + "concerned and are shown for information only.</p><p>Please confirm a number with the office "
                        + "before official use; no responsibility is taken for any loss that follows from an error.</p>",
                "<p>इस निर्देशिका में दिए गए नाम, पद एवं दूरभाष नंबर संबंधित कार्यालयों द्वारा दिए गए हैं और केवल "
                        + "जानकारी के लिए हैं।</p><p>कृपया आधिकारिक उपयोग से पहले कार्यालय से नंबर की पुष्टि करें; किसी "
                        + "त्रुटि से होने वाली हानि का कोई उत्तरदायित्व नहीं है।</p>");
    }

    public String getSelectDistrictText() {
        return text("Select District", "जिला चुनिए");
    }

    public String getSetButtonText() {
        return text("Set", "सेट करें");
    }

    public String advancedSearchTitle() {
        return text("Advanced Search", "विस्तृत खोज");
    }

    public String cadreSearchTitle() {
        return text("Search by Cadre", "कैडर द्वारा खोजें");
    }

    public String getResultTitleText() {
        return text("Search Result", "खोज परिणाम");
    }

    public String getNameHint() {
        return text("Your name", "आपका नाम");
    }

    public String getNumberHint() {
        return text("Your mobile number", "आपका मोबाइल नंबर");
    }

    public String getCommentText() {
        return text("Please write your feedback", "कृपया अपना सुझाव लिखें");
    }

    public String getAlertMessage() {
        return text("OK", "ठीक है");
    }

    public String getSubmitText() {
        return text("Submit", "भेजें");
    }

    public String getNameRequiredMessage() {
        return text("Please enter your name", "कृपया अपना नाम लिखें");
    }

    public String getNumberRequiredMessage() {
        return text("Please enter your mobile number", "कृपया अपना मोबाइल नंबर लिखें");
    }

    public String getServiceRequiredMessage() {
        return text("Please select a category", "कृपया श्रेणी चुनिए");
    }

    public String getSuccessMessage() {
        return text("Thank you, your feedback has been sent", "धन्यवाद, आपका सुझाव भेज दिया गया है");
    }

    public String getDeptHint() {
        return text("Select Department", "विभाग चुनिए");
    }

    public String getOfficeHint() {
        return text("Select Office", "कार्यालय चुनिए");
    }

    public String getSelectOfficeMessage() {
        return text("Please select an office", "कृपया कार्यालय चुनिए");
    }

    public String getDesigTypeHint() {
        return text("Select Designation", "पद चुनिए");
    }

    public String getSelectDesigMessage() {
        return text("Please select a designation", "कृपया पद चुनिए");
    }

    public String selectCadreMessage() {
        return text("Please select a cadre", "कृपया कैडर चुनिए");
    }

    public String shortInputMessage() {
        // The 3-letter and 5-digit figures are only text shown to the user. The advanced search
        // test shows a 2-letter name with a 4-digit number refused with this message.
        return text("Enter at least 3 letters of the name or 5 digits of the number",
                "नाम के कम से कम 3 अक्षर या नंबर के कम से कम 5 अंक लिखें");
    }
}
