/*
 * Collects a name and a phone number for an advanced directory search, checks them and hands them
 * to Search_Result. onCreate wires up the drawer menu through a SearchHelper, which also supplies
 * the language, the district code and the screen's labels, hints and messages. A search click
 * checks the input lengths and then connectivity. startSearch then packs the trimmed fields, a
 * token from the native library and the helper's values into the intent's extras and replaces this
 * screen with the result screen. Back replaces it with MainActivity instead.
 */
package raj.teledir;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

public class Search_Adv extends BaseActivity {

    static {
        // Loads the native library when the class is initialised, so the native TokSe() method is
        // bound before startSearch calls it.
        System.loadLibrary("native-lib");
    }

    private EditText nameField, telField;
    private TextView titleView, footerView;
    private SearchHelper labels;
    private Button resetButton, searchButton;
    private String selectedLang = "";
    private DrawerLayout drawerLayout;
    private ExpandableListView expandableList;
    private final Calendar calendar = Calendar.getInstance();
    private int currentYear = calendar.get(Calendar.YEAR);
    private android.support.v7.app.AlertDialog.Builder dialogBuilder;

    /**
     * Implemented in native-lib; its string is sent as the TokSe extra with every search.
     */
    public native String TokSe();

    private void startSearch() {
        // Finishing first means this form is not left in the back stack beneath the results.
        this.finish();
        Bundle bun = new Bundle();
        Intent intent = new Intent(Search_Adv.this, Search_Result.class);

        bun.putString("TokSe", TokSe());
        bun.putString("LangCh", labels.getLanguage());
        bun.putString("DistCode", labels.getDistCode());
        // SearchDir and Source are fixed values; Source "Adv" sets these extras apart from the
        // cadre screen's "Cadre".
        bun.putString("SearchDir", "A");
        bun.putString("nmToSearch", nameField.getText().toString().trim());
        bun.putString("tel", telField.getText().toString().trim());
        bun.putString("Source", "Adv");

        intent.putExtras(bun);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        this.finish();
        Intent intent = new Intent(Search_Adv.this, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK clears the whole task before MainActivity starts, so
        // it becomes the only activity rather than sitting on top of screens opened earlier.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void resetFields() {
        nameField.setText("");
        telField.setText("");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_adv);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // drawer and activityTitle are fields inherited from BaseActivity, and both are assigned
        // ahead of setupDrawer().
        drawer = drawerLayout;
        activityTitle = getTitle().toString();
        expandableList = (ExpandableListView) findViewById(R.id.lvExp);
        // The helper is built from the drawer's list and this activity, and setupMenu() runs
        // before setupDrawer().
        labels = new SearchHelper(expandableList, Search_Adv.this);
        labels.setupMenu();
        setupDrawer();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        selectedLang = labels.getLanguage();
        titleView = (TextView) findViewById(R.id.textView_Title);
        titleView.setText(labels.advancedSearchTitle());
        footerView = (TextView) findViewById(R.id.footer);
        footerView.setText(labels.getFooterText());

        nameField = (EditText) findViewById(R.id.X_Emp_Name);
        nameField.setHint(labels.getEmpNameHint());
        telField = (EditText) findViewById(R.id.X_Emp_No);
        telField.setHint(labels.getEmpNoHint());

        // One builder serves every validation dialog. Each use sets a new message and creates a
        // fresh dialog, and its OK button only closes it.
        dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                dialog.cancel();
            }
        });

        resetButton = (Button) findViewById(R.id.button_reset);
        resetButton.setText(labels.getResetLabel());
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                resetFields();
            }
        });

        searchButton = (Button) findViewById(R.id.button_search);
        searchButton.setText(labels.getSearchLabel());
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // A search goes through when the name has at least 3 characters, or failing that
                // when the number has at least 5. Raw lengths are checked, so spaces count here
                // even though the sent values are trimmed. Either path needs a connection first.
                if (nameField.getText().toString().length() < 3) {
                    // Example: the name "ab" (2 characters) with the number "12345" (5 characters)
                    // reaches the network check. With "1234" the short-input dialog appears
                    // instead.
                    if (telField.getText().toString().length() > 4) {
                        if (!labels.isNetworkAvailable()) {
                            Toast.makeText(getApplicationContext(), labels.noConnectionMessage(), Toast.LENGTH_SHORT).show();
                        }
                        else {
                            startSearch();
                        }
                    }
                    else {
                        dialogBuilder.setMessage(labels.shortInputMessage());
                        dialogBuilder.create().show();
                    }
                }
                else if (!labels.isNetworkAvailable()) {
                    Toast.makeText(getApplicationContext(), labels.noConnectionMessage(), Toast.LENGTH_SHORT).show();
                }
                else {
                    startSearch();
                }
            }
        });
    }
}
