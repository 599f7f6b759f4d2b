/*
 * Lets a user pick a department and then one of its offices from filterable dialog lists,
 * optionally add an employee name and number, and opens Search_Result with those values. On
 * creation the activity builds its views and starts DeptLoader, which posts a JSON request to the
 * address returned by getDeptDesig() and fills the paired deptCodes and deptNames arrays. Choosing
 * a department starts OfficeLoader, which posts the chosen department code to the address from
 * getOffice() and fills officeCodes and officeNames. The adapters behind the dialogs are built
 * only after each loader succeeds, so the office dialog depends on a department being loaded and
 * picked first. A failed load shows a toast and returns to MainActivity in a cleared task.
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Search_Dept extends BaseActivity {

    /**
     * Supplies the localized texts, language, district code and network check used throughout; it
     * is created in onCreate before any of these are read.
     */
    private SearchHelper helper;

    /**
     * Filled together by DeptLoader so that deptCodes[i] is the code for the name shown as
     * deptNames[i].
     */
    private String[] deptCodes;
    private String[] deptNames;
    /**
     * Filled together by OfficeLoader for the department picked last, with officeCodes[i]
     * belonging to officeNames[i]; each new department pick replaces both arrays.
     */
    private String[] officeCodes;
    private String[] officeNames;

    private TextView titleView;
    private TextView footerView;
    private TextView deptTypeView;
    private TextView officeTypeView;
    private EditText empNameView;
    private EditText empNoView;

    /**
     * Built in the loaders' onPostExecute over the name arrays and null until the matching loader
     * succeeds. The dialogs filter these adapters in place, so the filter is reset to empty
     * whenever a dialog closes.
     */
    private ArrayAdapter<String> deptAdapter;
    private ArrayAdapter<String> officeAdapter;

    /**
     * A new dialog is created on every click of the matching text view; the list and filter fields
     * below always point into the dialog shown most recently.
     */
    private Dialog deptDialog;
    private Dialog officeDialog;
    private ListView deptListView;
    private ListView officeListView;
    private EditText deptFilterInput;
    private EditText officeFilterInput;

    private Button searchButton;
    private Button resetButton;

    /**
     * Index into the full deptNames and deptCodes arrays, found by name because positions in a
     * filtered dialog list differ from array positions; OfficeLoader reads deptCodes at this
     * index.
     */
    private int selectedDeptPos;
    /**
     * Position in the possibly filtered list at the moment of the click, not an index into
     * deptNames.
     */
    private int selectedDeptItem;
    private int selectedOfficeItem;

    private String langCode = "";

    private final Calendar calendar = Calendar.getInstance();
    private int currentYear = calendar.get(Calendar.YEAR);

    /**
     * Built once in onCreate and reused; each caller sets its message just before create(), so the
     * dialog shows the message set last.
     */
    private android.support.v7.app.AlertDialog.Builder alertBuilder;
    static {
        // Must run before any native method below is called, otherwise the call fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
    }

    /**
     * Its result is sent as the TokSe value in both loader requests and passed on to
     * Search_Result.
     */
    public native String TokSe();

    /**
     * Returns the address OfficeLoader posts to.
     */
    public native String getOffice();

    /**
     * Returns the address DeptLoader posts to.
     */
    public native String getDeptDesig();

    private ExpandableListView expandableList;
    private DrawerLayout drawerLayout;

    /**
     * Empties the four inputs but keeps the loaded arrays, adapters and selected positions; with
     * the department text empty, both the office picker and the search button show the department
     * prompt until a department is picked again.
     */
    private void clearInputs() {
        deptTypeView.setText("");
        officeTypeView.setText("");
        empNameView.setText("");
        empNoView.setText("");
    }

    @Override
    public void onBackPressed() {
        // Finishes this screen and starts MainActivity with NEW_TASK and CLEAR_TASK, which clears
        // the whole task so MainActivity becomes its only activity.
        finish();
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_dept);

        drawerLayout = findViewById(R.id.drawer_layout);
        // The drawer and title are handed to the BaseActivity fields before setupDrawer() is
        // called.
        this.drawer = drawerLayout;
        this.activityTitle = getTitle().toString();
        expandableList = findViewById(R.id.lvExp);
        helper = new SearchHelper(expandableList, this);
        helper.setupMenu();

        setupDrawer();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setHomeButtonEnabled(true);

        langCode = helper.getLanguage();

        titleView = findViewById(R.id.textView_Title);
        titleView.setText(helper.getTitleText());

        footerView = findViewById(R.id.footer);
        footerView.setText(helper.getFooterText());

        deptTypeView = findViewById(R.id.X_Dept_Type);
        deptTypeView.setHint(helper.getDeptHint());
        deptTypeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is cleared before the dialog opens, so closing it without a choice
                // leaves no department selected and the office picker refuses to open.
                deptTypeView.setText("");

                deptDialog = new Dialog(Search_Dept.this);

                // Clearing the filter on dismiss makes the next dialog start with the full list,
                // whether it closed through a pick or by backing out.
                deptDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        deptAdapter.getFilter().filter("");
                    }
                });

                deptDialog.setContentView(R.layout.dialog_typer);

                deptFilterInput = deptDialog.findViewById(R.id.dialog_typer);

                deptListView = deptDialog.findViewById(R.id.x_list);

                // deptAdapter stays null until DeptLoader has succeeded.
                deptListView.setAdapter(deptAdapter);

                deptDialog.show();

                deptListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // i is the position in the filtered list, so the name is read from the
                        // adapter and then looked up in the full array below. For example, with
                        // names A, B, C and filter text "C", the click gives i = 0, getItem(0) is
                        // "C" and indexOf returns 2, so deptCodes[2] is used. If two departments
                        // share a name, indexOf takes the first.
                        selectedDeptItem = i;
                        deptTypeView.setText(deptAdapter.getItem(i));
                        deptDialog.dismiss();
                        deptAdapter.getFilter().filter("");
                        List<String> list = Arrays.asList(deptNames);
                        selectedDeptPos = list.indexOf(deptTypeView.getText().toString());
                        // Reload the offices of the chosen department
                        new OfficeLoader().execute();
                        // The previous office belonged to another department, so its text is
                        // cleared and must be picked again from the reloaded list.
                        officeTypeView.setText("");
                    }
                });

                deptFilterInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Filters the same adapter the list shows, so matching rows appear as the
                        // user types.
                        deptAdapter.getFilter().filter(s);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }
        });

        officeTypeView = findViewById(R.id.X_Office_Type);
        officeTypeView.setHint(helper.getOfficeHint());
        officeTypeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offices are loaded only after a department pick, so with no department text the
                // user is shown the department prompt instead of the dialog.
                if (deptTypeView.getText().toString().equals("")) {
                    alertBuilder.setMessage(helper.getDeptHint());
                    alertBuilder.create().show();
                } else {
                    officeTypeView.setText("");

                    officeDialog = new Dialog(Search_Dept.this);

                    officeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            officeAdapter.getFilter().filter("");
                        }
                    });

                    officeDialog.setContentView(R.layout.dialog_typer);

                    officeFilterInput = officeDialog.findViewById(R.id.dialog_typer);

                    officeListView = officeDialog.findViewById(R.id.x_list);

                    // officeAdapter holds the offices of the department whose OfficeLoader
                    // finished last.
                    officeListView.setAdapter(officeAdapter);

                    officeDialog.show();

                    officeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            // As with departments, i is a filtered position; the office code is
                            // looked up by name only when the search starts.
                            selectedOfficeItem = i;
                            officeTypeView.setText(officeAdapter.getItem(i));
                            officeDialog.dismiss();
                            officeAdapter.getFilter().filter("");
                        }
                    });

                    officeFilterInput.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            officeAdapter.getFilter().filter(s);
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    });
                }
            }
        });

        empNameView = findViewById(R.id.X_Emp_Name);
        empNameView.setHint(helper.getEmpNameHint());

        empNoView = findViewById(R.id.X_Emp_No);
        empNoView.setHint(helper.getEmpNoHint());

        alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        // The single OK button closes whichever message is showing.
        alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });

        resetButton = findViewById(R.id.button_reset);
        resetButton.setText(helper.getResetLabel());
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearInputs();
            }
        });

        searchButton = findViewById(R.id.button_search);
        searchButton.setText(helper.getSearchLabel());
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both pickers must be filled, and the message names the first missing choice,
                // department before office. Name and number are optional and are sent trimmed.
                if (officeTypeView.getText().toString().equals("")) {
                    if (deptTypeView.getText().toString().equals("")) {
                        alertBuilder.setMessage(helper.getDeptHint());
                        alertBuilder.create().show();
                    } else {
                        alertBuilder.setMessage(helper.getSelectOfficeMessage());
                        alertBuilder.create().show();
                    }
                } else {
                    // Checked before leaving, so without a network the user stays on the filled
                    // form and only sees a toast.
                    if (helper.isNetworkAvailable()) {
                        // This screen is finished before Search_Result starts, so it is no longer
                        // in the back stack.
                        finish();

                        Bundle bundle = new Bundle();

                        Intent intent = new Intent(Search_Dept.this, Search_Result.class);


                        bundle.putString("TokSe", TokSe());
                        bundle.putString("ip", "0");
                        bundle.putString("LangCh", helper.getLanguage());
                        bundle.putString("DistCode", helper.getDistCode());
                        // SearchDir and Source are fixed for every search started from this
                        // screen.
                        bundle.putString("SearchDir", "A");

                        if (!officeTypeView.getText().toString().equals("")) {
                            // The code is found by matching the shown name in officeNames, as with
                            // departments; the check above always passes on this branch, because
                            // an empty office text never reaches it.
                            bundle.putString("OffCode", officeCodes[Arrays.asList(officeNames).indexOf(officeTypeView.getText().toString())]);
                        }

                        bundle.putString("nmToSearch", empNameView.getText().toString().trim());
                        bundle.putString("tel", empNoView.getText().toString().trim());
                        bundle.putString("Source", "Dept");

                        intent.putExtras(bundle);

                        startActivity(intent);
                    } else {
                        Toast.makeText(getApplicationContext(), helper.noConnectionMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Started last, once every view and alertBuilder exist; the department dialog has no
        // adapter until this load finishes.
        new DeptLoader().execute();
    }

    /**
     * Loads the department list once for the activity. status records the outcome for
     * onPostExecute: 0 when the arrays were filled, 1 when the server answered with a Status other
     * than 1, and 2 when any exception was thrown along the way.
     */
    private class DeptLoader extends AsyncTask<String, String, String> {
        private ProgressDialog progressDialog;
        private DataOutputStream writer;
        private HttpURLConnection connection;
        private BufferedReader reader;
        private JSONObject result;
        private int status = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the UI thread before the request and dismissed on every outcome in
            // onPostExecute.
            progressDialog = ProgressDialog.show(Search_Dept.this, "", helper.getLoadingMessage());

        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Runs on a background thread and only fills the arrays and status, leaving all
                // view work to onPostExecute.
                URL url = new URL(getDeptDesig());
                connection = (HttpURLConnection) url.openConnection();

                // Connecting and each read wait at most 5 seconds.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                connection.connect();

                // The POST body is one JSON object with LangCh, ip, TokSe and DistCode.
                JSONObject jsonParamObject = new JSONObject();

                jsonParamObject.put("LangCh", helper.getLanguage());
                jsonParamObject.put("ip", "0");
                jsonParamObject.put("TokSe", TokSe());
                jsonParamObject.put("DistCode", helper.getDistCode());

                writer = new DataOutputStream(connection.getOutputStream());

                writer.writeBytes(jsonParamObject.toString());
                writer.flush();

                // Lines are joined without separators, which does not change the meaning of a JSON
                // document.
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder responseData = new StringBuilder();
                String line = "";

                while ((line = reader.readLine()) != null) {
                    responseData.append(line);
                }

                // Expected shape is {"Status":1,"result":{"deptList":[{"id":...,"dname":...},
                // ...]}}. A missing key or a body that is not JSON throws and sets status 2; an
                // empty deptList gives empty arrays and still counts as success.
                JSONObject jsonResponse = new JSONObject(responseData.toString());

                if (jsonResponse.getInt("Status") == 1) {
                    result = jsonResponse.getJSONObject("result");
                    // Both arrays get the same length so their indexes stay paired.
                    deptNames = new String[result.getJSONArray("deptList").length()];
                    deptCodes = new String[result.getJSONArray("deptList").length()];
                    for (int i = 0; i < deptCodes.length; i++) {
                        deptCodes[i] = result.getJSONArray("deptList").getJSONObject(i).getString("id");
                        deptNames[i] = result.getJSONArray("deptList").getJSONObject(i).getString("dname");
                    }
                } else {
                    status = 1;
                }

                if (reader != null) {
                    reader.close();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (Exception e) {
                // Reached on failed connections, timeouts and malformed JSON; the connection is
                // released here because the disconnect in the try block is skipped.
                status = 2;
                if (connection != null) {
                    connection.disconnect();
                }
            } finally {
                // The writer is closed on every path, and errors while closing are ignored so they
                // cannot change status.
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (Exception e) {
                    }
                }
            }
            return "ok";
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread after doInBackground. Success builds the adapter over
            // deptNames; if that throws, the user gets the error toast and is sent back just as
            // with status 2.
            if (status == 0) {
                try {
                    deptAdapter = new ArrayAdapter<String>(Search_Dept.this, R.layout.spinner_item, deptNames);
                    deptAdapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
                    deptAdapter.notifyDataSetChanged();
                    progressDialog.dismiss();
                } catch (Exception e) {

                    Toast.makeText(getApplicationContext(), helper.getErrorMessage(), Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                    finish();
                    Intent intent = new Intent(Search_Dept.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            }

            // Status 1 and 2 differ only in the toast text; both finish this screen and restart
            // MainActivity in a cleared task.
            if (status == 1) {
                Toast.makeText(getApplicationContext(), helper.getNoDataMessage(), Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
                finish();
                Intent intent = new Intent(Search_Dept.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }

            if (status == 2) {
                Toast.makeText(getApplicationContext(), helper.getErrorMessage(), Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
                finish();
                Intent intent = new Intent(Search_Dept.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }
    }

    /**
     * Runs after each department pick, so possibly several times per activity, and uses the same
     * status codes as DeptLoader. Each run is a new instance starting at status 0 and overwrites
     * officeNames, officeCodes and officeAdapter.
     */
    private class OfficeLoader extends AsyncTask<String, String, String> {
        private ProgressDialog progressDialog;
        private DataOutputStream writer;
        private HttpURLConnection connection;
        private BufferedReader reader;
        private JSONArray result;
        private int status = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(Search_Dept.this, "", helper.getLoadingMessage());

        }

        @Override
        protected String doInBackground(String... params) {
            try {
                URL url = new URL(getOffice());
                connection = (HttpURLConnection) url.openConnection();

                // Same limits as the department request; a timeout throws and ends in status 2.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                connection.connect();

                JSONObject jsonParamObject = new JSONObject();

                jsonParamObject.put("LangCh", helper.getLanguage());
                jsonParamObject.put("TokSe", TokSe());
                jsonParamObject.put("ip", "0");
                jsonParamObject.put("DistCode", helper.getDistCode());
                // selectedDeptPos is set on the UI thread before execute() is called, so this read
                // sees the department just picked.
                jsonParamObject.put("DeptCode", deptCodes[selectedDeptPos]);

                writer = new DataOutputStream(connection.getOutputStream());

                writer.writeBytes(jsonParamObject.toString());
                writer.flush();

                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder responseData = new StringBuilder();
                String line = "";

                while ((line = reader.readLine()) != null) {
                    responseData.append(line);
                }

                // Expected shape is {"Status":1,"result":[{"oc":...,"on":...}, ...]}, where result
                // is an array rather than the object used in the department reply.
                JSONObject jsonResponse = new JSONObject(responseData.toString());

                if (jsonResponse.getInt("Status") == 1) {
                    result = jsonResponse.getJSONArray("result");
                    officeNames = new String[result.length()];
                    officeCodes = new String[result.length()];
                    for (int i = 0; i < officeCodes.length; i++) {
                        officeCodes[i] = result.getJSONObject(i).getString("oc");
                        officeNames[i] = result.getJSONObject(i).getString("on");
                    }
                } else {
                    status = 1;
                }

                if (reader != null) {
                    reader.close();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (Exception e) {
                status = 2;
                if (connection != null) {
                    connection.disconnect();
                }
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (Exception e) {
                    }
                }
            }
            return "ok";
        }

        @Override
        protected void onPostExecute(String result) {

            // A failure here ends the whole screen, not just the office list, so a reply with a
            // Status other than 1 for the picked department sends the user back to MainActivity.
            if (status == 0) {
                try {
                    officeAdapter = new ArrayAdapter<String>(Search_Dept.this, R.layout.spinner_item, officeNames);
                    officeAdapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
                    officeAdapter.notifyDataSetChanged();
                    progressDialog.dismiss();
                } catch (Exception e) {

                    Toast.makeText(getApplicationContext(), helper.getErrorMessage(), Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                    finish();
                    Intent intent = new Intent(Search_Dept.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            }

            if (status == 1) {
                Toast.makeText(getApplicationContext(), helper.getNoDataMessage(), Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
                finish();
                Intent intent = new Intent(Search_Dept.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }

            if (status == 2) {
                Toast.makeText(getApplicationContext(), helper.getErrorMessage(), Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
                finish();
                Intent intent = new Intent(Search_Dept.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }
    }
}
