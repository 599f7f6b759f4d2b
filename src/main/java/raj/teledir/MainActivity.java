/*
 * Entry screen: it stops on a rooted device or with no network, asks once for a display language,
 * and routes to district selection when none is stored. Language and district are kept under
 * "Lang" and "Dist_Code" in the "MyTeleData" preferences. After a language is picked,
 * routeToDistrictOrMain restarts either District or this activity, so the texts built in onCreate
 * are rebuilt in the new language. Back asks for confirmation before finishing every activity of
 * the task.
 */
package raj.teledir;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog.Builder;
import android.text.Html;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends BaseActivity {
    private TextView bodyText, footerView;
    private SearchHelper helper;
    private DrawerLayout drawerLayout;
    private ExpandableListView expandableList;
    
    //Ensure language is selected, else ask for language
    void ensureLanguageSelected() {
        // A missing or empty "Lang" counts as unselected; the dialog appears only then, so later
        // launches skip it.
        SharedPreferences preferences = getSharedPreferences("MyTeleData", Context.MODE_PRIVATE);
        if (null == preferences.getString("Lang", "") || preferences.getString("Lang", "").equals("")) {
            final CharSequence[] items = {"हिंदी", "English"};
            Builder builder = new Builder(this);
            builder.setTitle(Html.fromHtml("<font color='#642aa3'><b>" + helper.getLanguagePromptText() + "</b></font>"));
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    // Item 0 stores "H" and item 1 stores "E"; onCreate compares the stored value
                    // against "E" to pick the body text.
                    String language = "H";
                    if (item == 1) {
                        language = "E";
                    }
                    SharedPreferences.Editor editor = getSharedPreferences("MyTeleData", Context.MODE_PRIVATE).edit();
                    editor.putString("Lang", language);
                    // commit() writes synchronously, so the activity started next already reads
                    // the new value.
                    editor.commit();
                    routeToDistrictOrMain();
                }
            });
            builder.show();
        }
    }

    //Ask for district selection if not already selected
    void routeToDistrictOrMain() {
        SharedPreferences preferences = getSharedPreferences("MyTeleData", Context.MODE_PRIVATE);
        // With no district code it opens District; otherwise it relaunches MainActivity so the
        // screen is built again with the chosen language.
        if (null == preferences.getString("Dist_Code", "") || preferences.getString("Dist_Code", "").equals("")) {
            finish();
            Intent intent = new Intent(MainActivity.this, District.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
        	finish();
            Intent intent= new Intent(MainActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    void requestNetworkPermission() {
        // Only ACCESS_NETWORK_STATE is checked, but both permissions are requested under code 100,
        // which onRequestPermissionsResult matches.
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE)) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE}, 100);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {

        switch (requestCode) {
            case 100: {
                // Only the first result is inspected; a denial or an empty result shows a toast
                // and ends the process.
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    Toast.makeText(getApplicationContext(), "Please Provide required Permission to App", Toast.LENGTH_SHORT).show();
                    System.runFinalization();
                    finish();
                    System.exit(0);
                }
                break;
            }

        }
    }

    @Override
    public void onBackPressed() {
        // Yes closes every activity in the task through finishAffinity; No has a null listener, so
        // it only dismisses the dialog.
        new Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(helper.getExitTitle())
                .setMessage(helper.getExitMessage())
                .setPositiveButton(helper.getExitYes(), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.finishAffinity(MainActivity.this);
                        MainActivity.this.finish();
                        System.runFinalization();
                    }

                })
                .setNegativeButton(helper.getExitNo(), null)
                .show();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check if user device is rooted 
        if (RootDetector.isRooted()) {
            // Shows a long toast, closes the task and returns before the layout is inflated.
            Toast.makeText(getApplicationContext(), "आपका डिवाइस रूटेड है, कृपया किसी अन्य डिवाइस पे पुनः प्रयास करे", Toast.LENGTH_LONG).show();
            ActivityCompat.finishAffinity(this);
            finish();
            System.runFinalization();
            return;
        }

        setContentView(R.layout.activity_main);

        // Setup Drawer Layout
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Set before setupDrawer() runs, as in the feedback screen.
        drawer = drawerLayout;
        activityTitle = getTitle().toString();

        // Setup Expandable Option Menu
        expandableList = (ExpandableListView) findViewById(R.id.lvExp);
        helper = new SearchHelper(expandableList, this);
        helper.setupMenu();

        // Setup Toolbar
        setupDrawer();
        if (null != getSupportActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // Check if Network is enabled
        if (!helper.isNetworkAvailable()) {
            // Checked before the permission request and the language prompt; with no network the
            // screen closes and returns early.
            Toast.makeText(getApplicationContext(), "इन्टरनेट कनेक्टिविटी उपलब्ध नहीं है, कृपया कनेक्टिविटी के साथ दुबारा प्रयास करे", Toast.LENGTH_LONG).show();
            ActivityCompat.finishAffinity(this);
            finish();
            System.runFinalization();
            return;
        }

        requestNetworkPermission();
        // The dialog does not block, so the rest of onCreate still runs and shows text for
        // whatever language helper reports now.
        ensureLanguageSelected();

        // Set Footer text
        footerView = (TextView) findViewById(R.id.footer);
        footerView.setText(helper.getFooterText());

        bodyText = (TextView) findViewById(R.id.Main_Text);
        // Any value other than "E", including an empty one, shows the Hindi text.
        if (helper.getLanguage().equals("E")) {
            bodyText.setText("Aim of App - State and Central Government Departments contact detail\n\n\n" +
                    "Search \u2013 Search on following parameters\n\n" +
                    "Department Name\n" +
                    "Designation\n" +
                    "Name \n\n" +
                    "Language - Display is available in Hindi and English\n\n" +
                    "Feedback  - Users suggestions ");
        } else {
            bodyText.setText("\u090f\u092a \u0915\u093e \u0909\u0926\u094d\u0926\u0947\u0936\u094d\u092f - \u0930\u093e\u091c\u0915\u0940\u092f \u090f\u0935\u0902 \u0915\u0947\u0902\u0926\u094d\u0930\u0940\u092f \u0935\u093f\u092d\u093e\u0917\u094b\u0902 \u0915\u093f \u0938\u0902\u092a\u0930\u094d\u0915 \u0938\u0942\u091a\u0928\u093e\n\n\n" +
                    "खोजना \u2013 निम्न के आधार पर खोजना\n\n" +
                    "विभाग का नाम\n" +
                    "पद का नाम\n" +
                    "कार्मिक का नाम \n\n" +
                    "भाषा - हिंदी एवं अग्रेजी में उपलब्ध\n\n" +
                    "सुझाव - उपभोक्ता का सुझाव ");
        }
    }
 
}
