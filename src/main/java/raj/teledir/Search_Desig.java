/*
 * Shows a form where the user picks a designation from a list loaded from a server, and can add a
 * name and a number, then opens Search_Result with those values. onCreate sets up the drawer and
 * the labels through SearchHelper, wires the picker and buttons, and finally starts DesigLoadTask.
 * That task POSTs a JSON body to the URL returned by the native getDesig and fills desigNames and
 * desigCodes. Back on the UI thread, it wraps desigNames in adapter, which every picker dialog and
 * its filter box share. A load failure, and the back button, both return to MainActivity on a
 * cleared task.
 */
package raj.teledir;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class Search_Desig extends BaseActivity {

    static {
        // Runs once when the class loads, so the native TokSe and getDesig methods are bound
        // before onCreate or the task can call them.
        System.loadLibrary("native-lib");
    }

    private final Calendar calendar = Calendar.getInstance();
    private int currentYear = calendar.get(Calendar.YEAR);
    /**
     * desigNames and desigCodes are index-aligned: entry i of each comes from the same result
     * object, so a name's index finds its code.
     */
    private String[] desigNames;
    private String[] desigCodes;
    private EditText dialogSearchBox;
    private ListView dialogList;
    /**
     * Token sent in the load request body and passed on to Search_Result.
     */
    public native String TokSe();

    /**
     * Returns the URL string that DesigLoadTask opens.
     */
    public native String getDesig();
    private TextView desigTypeView;
    private EditText nameField;
    private EditText numberField;
    private Button resetButton;
    private Button searchButton;
    private Dialog pickerDialog;
    private String langCode = "";
    private int selectedIndex;
    private ExpandableListView expandableList;
    private SearchHelper helper;
    private ArrayAdapter<String> adapter;
    private TextView titleView;
    private android.support.v7.app.AlertDialog.Builder alertBuilder;

    /**
     * With desigTypeView emptied, the search button shows the select-designation alert again until
     * a new pick is made.
     */
    private void clearFields() {
        desigTypeView.setText("");
        nameField.setText("");
        numberField.setText("");
    }

    @Override
    public void onBackPressed() {

            // The flags clear the task, so MainActivity becomes the only activity on it rather
            // than being stacked on this one.
            finish();
            Intent intent = new Intent(Search_Desig.this, MainActivity.class);

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_desig);

        final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // drawer and activityTitle belong to BaseActivity and are assigned here, before
        // setupDrawer() is called.
        drawer = drawerLayout;
        activityTitle = getTitle().toString();
        expandableList = (ExpandableListView) findViewById(R.id.lvExp);
        helper = new SearchHelper(expandableList, Search_Desig.this);
        helper.setupMenu();
        setupDrawer();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        langCode = helper.getLanguage();
                //retreiving language code
        titleView= (TextView) findViewById(R.id.textView_Title);
        titleView.setText(helper.getTitleText());

        desigTypeView = (TextView) findViewById(R.id.X_Desig_Type);
        desigTypeView.setHint(helper.getDesigTypeHint());
        desigTypeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The text is cleared before the picker opens, so dismissing it without a choice
                // leaves the field empty and search is refused.
                desigTypeView.setText("");
                // A new Dialog and new views are built on each click, so the listeners below are
                // attached to the fresh views. The shared adapter is only assigned in showResult
                // after a successful load.
                pickerDialog =new Dialog(Search_Desig.this);
                //clear filter on dismiss
                pickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The adapter outlives each dialog, so a filter left in place would show a
                        // shortened list the next time the picker opens.
                        adapter.getFilter().filter("");
                    }
                });
                pickerDialog.setContentView(R.layout.dialog_typer);
                //searchbox
                dialogSearchBox = (EditText) pickerDialog.findViewById(R.id.dialog_typer);
                dialogList = (ListView) pickerDialog.findViewById(R.id.x_list);
                dialogList.setAdapter(adapter);
                pickerDialog.show();
                dialogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // position indexes the filtered list. For example, after typing a filter,
                        // position 0 is the first matching name, not desigNames[0]. That is why
                        // the text comes from adapter.getItem.
                        selectedIndex = position;
                        desigTypeView.setText(adapter.getItem(position));
                        pickerDialog.dismiss();
                        adapter.getFilter().filter("");
                    }
                });
                //set filter to dialog
                dialogSearchBox.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // ArrayAdapter's default filter keeps items whose text, or any
                        // space-separated word in it, starts with the typed text, ignoring case.
                        adapter.getFilter().filter(s);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

            }
        });

        nameField = (EditText) findViewById(R.id.X_Emp_Name);
        nameField.setHint(helper.getEmpNameHint());
        numberField= (EditText) findViewById(R.id.X_Emp_No);
        numberField.setHint(helper.getEmpNoHint());
        alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        //"OK" button closes the alert
        alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        resetButton= (Button) findViewById(R.id.button_reset);
        resetButton.setText(helper.getResetLabel());
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                clearFields();

            }
        });

        searchButton = (Button) findViewById(R.id.button_search);
        searchButton.setText(helper.getSearchLabel());
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A designation is required first; name and number may stay empty. The network
                // check only runs once a designation is chosen.
                if (desigTypeView.getText().toString().equals("")) {

                    alertBuilder.setMessage(helper.getSelectDesigMessage());
                    alertBuilder.create().show();
                } else if (!helper.isNetworkAvailable()) {
                    Toast.makeText(getApplicationContext(), helper.noConnectionMessage(), Toast.LENGTH_SHORT).show();
                }else {

                    // This screen is finished before Search_Result starts, so it is not left on
                    // the back stack.
                    finish();
                        Bundle bundle = new Bundle();
                        Intent intent = new Intent(Search_Desig.this, Search_Result.class);
                        //put all the values in the bundle to be passed to nxt activity

                        bundle.putString("TokSe", TokSe());
                        bundle.putString("ip", "0");
                        bundle.putString("LangCh", helper.getLanguage());
                        bundle.putString("DistCode", helper.getDistCode());
                        bundle.putString("SearchDir", "A");
                        // Name and number are trimmed and may be empty strings.
                        bundle.putString("nmToSearch", nameField.getText().toString().trim());
                        bundle.putString("tel", numberField.getText().toString().trim());
                        // The displayed name is mapped back to its code by position. With names
                        // [P, Q] and codes [11, 42], picking Q gives index 1 and code "42". If a
                        // name appears twice, indexOf returns the first, so that entry's code is
                        // used.
                        bundle.putString("desigCode",desigCodes[Arrays.asList(desigNames).indexOf(desigTypeView.getText().toString())]);
                        bundle.putString("Source", "Desig");
                        intent.putExtras(bundle);
                        startActivity(intent);


                }
            }
        });

        // Started last, after every view and the helper exist, because onPreExecute and showResult
        // use them.
        DesigLoadTask loadTask = new DesigLoadTask();
        loadTask.execute();
    }

    /**
     * Fetches the designation list off the UI thread. The outcome is carried in status rather than
     * in the returned string.
     */
    private class DesigLoadTask extends AsyncTask<String, Void, String> {

        private JSONArray resultArray;
        /**
         * 0 means the list loaded, 1 means the server replied with a Status other than 1, and 2
         * means any exception occurred during the request or parsing.
         */
        private int status = 0;
        private DataOutputStream writer;
        private BufferedReader reader;
        private ProgressDialog progressDialog;
        private HttpURLConnection connection;

        @Override
        protected void onPreExecute() {

            // Runs on the UI thread before doInBackground. Every branch of showResult dismisses
            // this dialog.
            progressDialog = ProgressDialog.show(Search_Desig.this, "", helper.getLoadingMessage());
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // endpoint URL and token come from native code
                URL inputURL = new URL(getDesig());
                connection = (HttpURLConnection) inputURL.openConnection();
                // Connecting and each read wait at most 5000 ms.
                connection.setConnectTimeout(5 * 1000);
                connection.setReadTimeout(5 * 1000);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                // setDoOutput must be set before connect(). Changing request settings after
                // connecting throws IllegalStateException.
                connection.setDoOutput(true);
                connection.connect();
                JSONObject bodyObj = new JSONObject();
                bodyObj.put("LangCh", helper.getLanguage());
                bodyObj.put("TokSe", TokSe());
                bodyObj.put("ip", "0");
                bodyObj.put("DistCode", helper.getDistCode());
                writer = new DataOutputStream(connection.getOutputStream());
                writer.writeBytes(bodyObj.toString());
                writer.flush();
                // getInputStream throws for HTTP error responses, which lands in the catch block
                // and sets status 2.
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                StringBuilder builder = new StringBuilder();

                // readLine drops line breaks, so the response is joined into one string before
                // parsing. That does not change a JSON document's meaning.
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                JSONObject json = new JSONObject(builder.toString());
                // A response without a Status or result key makes the get call throw a
                // JSONException, giving status 2 rather than 1.
                if (json.getInt("Status") == 1) {

                    resultArray= json.getJSONArray("result");
                    desigNames =new String[resultArray.length()];
                    desigCodes =new String[resultArray.length()];

                    // Both arrays have the length of result. An empty result leaves status 0 with
                    // empty arrays, so the picker opens with no items.
                    for(int i=0; i< desigCodes.length;i++){

                        desigCodes[i]=resultArray.getJSONObject(i).getString("id");
                        desigNames[i]=resultArray.getJSONObject(i).getString("dname");
                    }

                } else {

                    status = 1;
                }
                // The reader is closed only on this path. When an exception occurs, the catch
                // block only disconnects.
                if (reader != null) {
                    reader.close();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (Exception e) {
                // Catches every failure, from a malformed URL to bad JSON, so the UI always gets
                // one of the three status values.
                status = 2;
                if (connection != null) {
                    connection.disconnect();
                }

            } finally {
                // The writer is closed on both paths, and any error from close is ignored.
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (Exception e) {
                    }
                }
            }
            // The return value is the same on every path. showResult branches on status instead.
            return "ok";

        }

        @Override
        protected void onPostExecute(String result) {
            // onPostExecute runs on the UI thread, so showResult can create the adapter, show
            // toasts and start activities.
            showResult(result);
        }

        protected void showResult(String result) {


            // On success the adapter is created over desigNames. An exception while doing so gets
            // the same exit as a failed load.
            if (status == 0) {
                try {
                    adapter = new ArrayAdapter<String>(Search_Desig.this,R.layout.spinner_item,desigNames);
                    adapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
                    adapter.notifyDataSetChanged();
                    progressDialog.dismiss();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), helper.getErrorMessage(), Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                    finish();
                    Intent intent = new Intent(Search_Desig.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            }
            // Status 1 shows the no-data message and returns to MainActivity on a cleared task, as
            // onBackPressed does.
            if (status == 1) {
                Toast.makeText(getApplicationContext(), helper.getNoDataMessage(), Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
                finish();
                Intent intent = new Intent(Search_Desig.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
            // Status 2 shows the generic error message and leaves the same way as status 1.
            if (status == 2) {
                Toast.makeText(getApplicationContext(), helper.getErrorMessage(), Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
                finish();
                Intent intent = new Intent(Search_Desig.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }
    }
}
