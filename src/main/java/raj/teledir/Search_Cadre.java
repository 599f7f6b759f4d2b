/*
 * Lets the user pick a cadre from a list fetched from a server, optionally add a name and phone
 * number, and opens Search_Result with them. onCreate sets up the drawer and the screen text
 * through a SearchHelper and starts CadreLoadTask. The task posts a JSON request in the background
 * and fills the parallel cadreCodes and cadreNames arrays. Back on the main thread it binds the
 * names to the spinner or, on failure, returns to MainActivity. The search click maps the spinner
 * position back to a code in cadreCodes, so it depends on that load having succeeded.
 */
package raj.teledir;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class Search_Cadre extends BaseActivity {

    static {
        // Loads native-lib when the class is initialised, so TokSe() and getCadre() are bound
        // before their first use.
        System.loadLibrary("native-lib");
    }

    private EditText nameField, telField;
    private TextView titleView, footerView;
    private ArrayAdapter<String> cadreAdapter;
    private SearchHelper labels;
    private Button resetButton, searchButton;
    private String selectedLang = "";
    private DrawerLayout drawerLayout;
    private ExpandableListView expandableList;
    private final Calendar calendar = Calendar.getInstance();
    private int currentYear = calendar.get(Calendar.YEAR);
    private Spinner cadresSpinner;
    /**
     * Both arrays are filled together by loadCadres, so index n of cadreCodes holds the code for
     * the name shown at spinner position n.
     */
    private String cadreNames[], cadreCodes[];
    private android.support.v7.app.AlertDialog.Builder dialogBuilder;

    public native String TokSe();
    /**
     * Native; its string is the address the cadre request is posted to.
     */
    public native String getCadre();

    @Override
    public void onBackPressed() {
        this.finish();
        Intent intent = new Intent(Search_Cadre.this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void resetFields() {
        // Returns the spinner to its first entry. The loaded names stay, so no new request is
        // made.
        cadresSpinner.setSelection(0);
        nameField.setText("");
        telField.setText("");
    }

    /**
     * onPreExecute shows the progress dialog on the main thread, and loadCadres runs in the
     * background. showResult then runs back on the main thread with pd still open, so each of its
     * branches dismisses it.
     */
    private class CadreLoadTask extends AsyncTask {
        HttpURLConnection conn = null;
        JSONArray resultArray;
        DataOutputStream writer = null;
        BufferedReader reader;
        ProgressDialog pd;
        // 0 = loaded, 1 = server reported failure, 2 = request failed
        int status = 0;

        /**
         * The string from loadCadres is always "ok" and is ignored; the outcome is read from
         * status instead. Because status holds a single value, only one of the three branches
         * runs.
         */
        protected void showResult(String res) {
            if (status == 0) {
                try {
                    // The spinner is bound here rather than in loadCadres because views may only
                    // be touched on the main thread.
                    cadreAdapter = new ArrayAdapter<String>(Search_Cadre.this, R.layout.spinner_item, cadreNames);
                    cadresSpinner.setAdapter(cadreAdapter);
                    cadreAdapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
                    cadreAdapter.notifyDataSetChanged();
                    pd.dismiss();
                }
                catch (Exception ex) {
                    // Any failure while binding is handled like a request failure: an error toast,
                    // then back to MainActivity with the task cleared.
                    Toast.makeText(getApplicationContext(), labels.getErrorMessage(), Toast.LENGTH_SHORT).show();
                    pd.dismiss();
                    Search_Cadre.this.finish();
                    Intent intent = new Intent(Search_Cadre.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
            // The server answered, but its Status was not 1, so the no-data message is shown and
            // the user returns to MainActivity.
            if (status == 1) {
                Toast.makeText(getApplicationContext(), labels.getNoDataMessage(), Toast.LENGTH_SHORT).show();
                pd.dismiss();
                Search_Cadre.this.finish();
                Intent intent = new Intent(Search_Cadre.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            // Network errors, timeouts and JSON errors from loadCadres all arrive here.
            if (status == 2) {
                Toast.makeText(getApplicationContext(), labels.getErrorMessage(), Toast.LENGTH_SHORT).show();
                pd.dismiss();
                Search_Cadre.this.finish();
                Intent intent = new Intent(Search_Cadre.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }

        }

        /**
         * Posts a JSON body holding the language, the native token and an ip field, then reads the
         * whole reply into one string and parses it. A Status of 1 in the reply leaves status at 0
         * and fills the arrays. Any other Status sets 1, and any exception, including a missing
         * key, sets 2. The params are not used.
         */
        protected String loadCadres(String... params) {
            try {
                URL url = new URL(getCadre());
                conn = (HttpURLConnection) url.openConnection();
                // Connecting and reading each wait at most 5 seconds, so a server that accepts the
                // connection but never answers ends the load with status 2.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                conn.connect();
                JSONObject requestObj = new JSONObject();
                requestObj.put("LangCh", labels.getLanguage());
                requestObj.put("TokSe", TokSe());
                requestObj.put("ip", "0");
                writer = new DataOutputStream(conn.getOutputStream());
                writer.writeBytes(requestObj.toString());
                writer.flush();
                // Lines are joined without separators; for JSON this loses nothing, since line
                // breaks there can only be whitespace between tokens.
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                JSONObject root = new JSONObject(response.toString());
                int stat = root.getInt("Status");
                if (stat == 1) {
                    resultArray = root.getJSONArray("result");
                    // Both arrays are sized to the result, so an empty result gives empty arrays
                    // and still counts as loaded. Example: two entries give arrays of length 2,
                    // with the second entry's cc and cn at index 1.
                    cadreCodes = new String[resultArray.length()];
                    cadreNames = new String[resultArray.length()];
                    for (int n = 0; n < resultArray.length(); n++) {
                        cadreCodes[n] = resultArray.getJSONObject(n).getString("cc");
                        cadreNames[n] = resultArray.getJSONObject(n).getString("cn");
                    }
                }
                else {
                    status = 1;
                }
                if (reader != null) {
                    reader.close();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
            catch (Exception e) {
                status = 2;
                if (conn != null) {
                    conn.disconnect();
                }
            }
            finally {
                // The writer is closed on every path, including after an exception, while the
                // connection is disconnected separately on both the success and error paths above.
                if (writer != null) {
                    try {
                        writer.close();
                    }
                    catch (Exception ignored) {
                    }
                }
            }
            return "ok";
        }

        protected void onPreExecute() {
            pd = ProgressDialog.show(Search_Cadre.this, "", labels.getLoadingMessage());
        }

        protected void onPostExecute(Object result) {
            showResult((String) result);
        }

        @Override
        protected Object doInBackground(Object[] inParams) {
            // execute(new String[0]) passes that String array itself as the varargs array, so the
            // cast to String[] holds.
            return loadCadres(((String[]) inParams));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_cadre);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer = drawerLayout;
        activityTitle = getTitle().toString();
        expandableList = (ExpandableListView) findViewById(R.id.lvExp);
        labels = new SearchHelper(expandableList, Search_Cadre.this);
        labels.setupMenu();
        setupDrawer();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        selectedLang = labels.getLanguage();
        titleView = (TextView) findViewById(R.id.textView_Title);
        titleView.setText(labels.cadreSearchTitle());
        footerView = (TextView) findViewById(R.id.footer);
        footerView.setText(labels.getFooterText());

        // The task starts before cadresSpinner is assigned below. This works because onPostExecute
        // is delivered on the main thread, which cannot run it until onCreate has returned.
        CadreLoadTask cadreTask = new CadreLoadTask();
        cadreTask.execute(new String[0]);

        cadresSpinner = (Spinner) findViewById(R.id.X_Cadre_Type);
        nameField = (EditText) findViewById(R.id.X_Emp_Name);
        nameField.setHint(labels.getEmpNameHint());
        telField = (EditText) findViewById(R.id.X_Emp_No);
        telField.setHint(labels.getEmpNoHint());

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
                // The selected item's text is compared with two fixed labels, and a match with
                // either stops the search with a dialog.
                if (cadresSpinner.getSelectedItem().toString().equals("Select Cadre") || cadresSpinner.getSelectedItem().toString().equals("कैडर चुनिए")) {
                    dialogBuilder.setMessage(labels.selectCadreMessage());
                    dialogBuilder.create().show();
                }
                else {
                    if (!labels.isNetworkAvailable()) {
                        Toast.makeText(getApplicationContext(), labels.noConnectionMessage(), Toast.LENGTH_SHORT).show();
                    }
                    else {
                        // As in the advanced search, this screen is finished so it does not remain
                        // beneath the results.
                        Search_Cadre.this.finish();
                        Bundle bun = new Bundle();
                        Intent intent = new Intent(Search_Cadre.this, Search_Result.class);
                        bun.putString("TokSe", TokSe());
                        // Unlike the advanced search, this bun also carries "ip" and "cadre".
                        // Search_Result must treat both as optional, since Search_Adv sends
                        // neither.
                        bun.putString("ip", "0");
                        bun.putString("LangCh", labels.getLanguage());
                        bun.putString("DistCode", labels.getDistCode());
                        bun.putString("SearchDir", "A");
                        // The spinner position picks the matching code from the parallel
                        // cadreCodes array.
                        bun.putString("cadre", cadreCodes[cadresSpinner.getSelectedItemPosition()]);
                        bun.putString("nmToSearch", nameField.getText().toString().trim());
                        bun.putString("tel", telField.getText().toString().trim());
                        bun.putString("Source", "Cadre");
                        intent.putExtras(bun);
                        startActivity(intent);
                    }
                }
            }
        });
    }
}
