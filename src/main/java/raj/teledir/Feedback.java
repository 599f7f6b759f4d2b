/*
 * Shows a feedback form whose service categories come from a server, checks the entries and posts
 * them back as JSON. onCreate sets up the drawer, menu, title and footer through SearchHelper and
 * then starts CategoryLoadTask. Only when that task succeeds does its onPostExecute bind the input
 * fields, fill the spinner and attach the reset and submit listeners. Submit starts
 * FeedbackSubmitTask, which copies the form values on the UI thread, posts them in the background
 * and reports the outcome with a toast. Both tasks share the activity's connection, reader,
 * dataOutput and progressDialog fields, and both take their request URLs from native methods.
 */
package raj.teledir;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AlertDialog.Builder;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class Feedback extends BaseActivity {
	static {
		// Runs in a static block, so the native methods below are bound before any instance calls
		// them.
		System.loadLibrary("native-lib");
	}

	/**
	 * Its result is opened as the URL of the submit request.
	 */
	public native String getFeedbackPost();

	/**
	 * Its result is opened as the URL of the category request.
	 */
	public native String getFeedbackType();

	/**
	 * Its result is sent under the "TokSe" key in both request bodies.
	 */
	public native String TokSe();

	private EditText nameInput, numberInput, commentInput;
	private ExpandableListView expandableList;
	private DrawerLayout drawerLayout;
	private SearchHelper helper;
	private TextView titleView, footerView;
	private HttpURLConnection connection;
	private BufferedReader reader;
	private final Calendar calendar = Calendar.getInstance();
	private Button submitButton, resetButton;
	private ProgressDialog progressDialog;
	private Spinner serviceSpinner;
	private ArrayAdapter<String> categoryAdapter;
	private Builder alertBuilder;
	private DataOutputStream dataOutput;
	private int currentYear = calendar.get(Calendar.YEAR);

	// This is to initialize spinner in case array is not loaded properly.
	private String[] categoryNames = { "" }, categoryCodes = { "" };
	/**
	 * Filled from helper in onCreate.
	 */
	private String language = "";

	// Reset form to default state
	private void resetForm() {
		// Index 0 is the position the submit check rejects as "no service chosen", so a reset form
		// cannot be submitted until a category is picked again; used by the reset button and after
		// a successful submit.
		serviceSpinner.setSelection(0);
		nameInput.setText("");
		nameInput.requestFocus();
		numberInput.setText("");
		commentInput.setText("");
	}

	@Override
	public void onBackPressed() {
		// Finishes this screen and opens MainActivity with CLEAR_TOP, so an existing MainActivity
		// in the task is brought forward instead of a second one being stacked.
		finish();
		Intent localIntent = new Intent(this, MainActivity.class);
		localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(localIntent);
	}

	// This task is executed to load category list for populate feedback form
	private class CategoryLoadTask extends AsyncTask<String, String, String> {

		/**
		 * 0 means categories loaded, 1 means the server answered with a Status other than 1, and 2
		 * means an exception; onPostExecute reads it on the UI thread.
		 */
		int status = 0;
		JSONArray categories;

		/**
		 * Posts a JSON body with "TokSe" and "LangCh", reads the whole response into one string
		 * and parses it as an object. It always returns "ok"; the outcome is carried only in
		 * status and categories.
		 */
		protected String fetchCategories(String... params) {

			try {
				URL url = new URL(getFeedbackType());
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(5000);
				connection.setReadTimeout(5000);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/json");
				connection.setDoOutput(true);
				connection.connect();
				JSONObject data = new JSONObject();
				data.put("TokSe", TokSe());
				// Sends the stored language, so the category descriptions come back in the
				// language the user chose.
				data.put("LangCh", helper.getLanguage());
				dataOutput = new DataOutputStream(connection.getOutputStream());
				dataOutput.writeBytes(data.toString());
				dataOutput.flush();
				reader = new BufferedReader(new InputStreamReader(connection
						.getInputStream()));
				StringBuilder buffer = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					buffer.append(line);
				}
				JSONObject response = new JSONObject(buffer.toString());

				// For example, {"Status":0} leaves categories null and sets status 1, while a
				// response without a "Status" key throws and lands in the catch with status 2.
				if (response.getInt("Status") == 1) {
					categories = response.getJSONArray("result");
				} else
					status = 1;

				if (reader != null)
					reader.close();
				if (connection != null)
					connection.disconnect();

			} catch (Exception localException) {
				status = 2;
				if (connection != null)
					connection.disconnect();
			} finally {
				// Runs after both success and failure so the request stream is closed either way;
				// a failing close is ignored.
				if (dataOutput != null)
					try {
						dataOutput.close();
					} catch (Exception localException) {
					}
			}
			return "ok";
		}

		@Override
		protected String doInBackground(String... params) {
			return fetchCategories(params);
		}

		@Override
		protected void onPostExecute(String result) {
			// The form views are looked up only on success; on either failure status the screen is
			// closed, so they are never needed.
			if (status == 0) {

				nameInput = (EditText) findViewById(R.id.X_Feedback_Name);
				nameInput.requestFocus();
				nameInput.setHint(helper.getNameHint());

				numberInput = (EditText) findViewById(R.id.X_Feedback_Number);
				numberInput.setHint(helper.getNumberHint());

				commentInput = (EditText) findViewById(R.id.X_Feedback_Comment);
				commentInput.setHint(helper.getCommentText());

				// Spinner
				serviceSpinner = (Spinner) findViewById(R.id.X_Feedback_Service_Type);
				// Both arrays follow the server's order, so index i names and codes the same
				// category; the submit task relies on this to turn a spinner position into a code.
				categoryNames = new String[categories.length()];
				categoryCodes = new String[categories.length()];

				try {
					for (int i = 0; i < categories.length(); i++) {
						JSONObject categoryObj = categories.getJSONObject(i);
						categoryNames[i] = categoryObj.getString("CatDesc");
						categoryCodes[i] = categoryObj.getString("CatCode");
					}

				} catch (Exception e) {
					// An entry missing "CatDesc" or "CatCode" aborts the whole screen with the
					// same toast and return to MainActivity as a failed request.
					if (connection != null)
						connection.disconnect();
					Toast.makeText(getApplicationContext(),
							helper.getErrorMessage(), Toast.LENGTH_SHORT)
							.show();
					progressDialog.dismiss();
					finish();
					Intent i = new Intent(Feedback.this, MainActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					return;
				}

				categoryAdapter = new ArrayAdapter<String>(Feedback.this,
						R.layout.spinner_item, categoryNames);

				// Set the adapters to the spinner
				serviceSpinner.setAdapter(categoryAdapter);
				categoryAdapter
						.setDropDownViewResource(R.layout.spinner_item_dropdown);

				// One builder serves every validation alert; each check sets its message before
				// create(), and the positive button only closes the dialog.
				alertBuilder = new AlertDialog.Builder(Feedback.this);
				alertBuilder.setPositiveButton(helper.getAlertMessage(),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});

				// Reset button to reset all fields
				resetButton = (Button) findViewById(R.id.X_Feedback_Reset);
				resetButton.setText(helper.getResetLabel());
				resetButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						resetForm();
					}
				});

				// This is feedback submit button click listener
				submitButton = (Button) findViewById(R.id.X_Feedback_Submit);
				submitButton.setText(helper.getSubmitText());
				submitButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Checks run in the order name, number, service, comment, and only the
						// first failing one shows an alert. Position 0 is always rejected, so the
						// first server category acts as a placeholder: with three categories only
						// positions 1 and 2 can be submitted.
						if (nameInput.getText().toString().trim().equals("")) {
							alertBuilder.setMessage(helper.getNameRequiredMessage());
							AlertDialog alert = alertBuilder.create();
							alert.show();
						} else if (numberInput.getText().toString().trim()
								.equals("")) {
							alertBuilder
									.setMessage(helper.getNumberRequiredMessage());
							AlertDialog alert = alertBuilder.create();
							alert.show();
						} else if (serviceSpinner.getSelectedItemPosition() == 0) {
							alertBuilder
									.setMessage(helper.getServiceRequiredMessage());
							AlertDialog alert = alertBuilder.create();
							alert.show();
						} else if (commentInput.getText().toString().trim()
								.equals("")) {
							// The comment hint text doubles as the message for an empty comment.
							alertBuilder.setMessage(helper.getCommentText());
							AlertDialog alert = alertBuilder.create();
							alert.show();
						} else {

							try {
								new FeedbackSubmitTask().execute();
							} catch (Exception e) {
								if (null != connection)
									connection.disconnect();
							}

						}
					}
				});

			}

			// Statuses 1 and 2 take the same path: error toast, close this screen, reopen
			// MainActivity.
			if (status == 1) {
				Toast.makeText(getApplicationContext(),
						helper.getErrorMessage(), Toast.LENGTH_SHORT).show();
				progressDialog.dismiss();
				finish();
				Intent i = new Intent(Feedback.this, MainActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}

			if (status == 2) {
				Toast.makeText(getApplicationContext(),
						helper.getErrorMessage(), Toast.LENGTH_SHORT).show();
				progressDialog.dismiss();
				finish();
				Intent i = new Intent(Feedback.this, MainActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
			// Closes the loading dialog on the success path, where nothing above has dismissed it.
			progressDialog.dismiss();
		}

		@Override
		protected void onPreExecute() {
			// Shown on the UI thread before the background fetch starts; onPostExecute dismisses
			// it.
			progressDialog = ProgressDialog.show(Feedback.this, "",
					helper.getLoadingMessage());
		}
	}

	private class FeedbackSubmitTask extends
			AsyncTask<String, String, String> {

		/**
		 * Copied from the form in onPreExecute, so the background thread never touches the views.
		 */
		String name, mobile;
		String categoryCode;
		String comment;
		String result;

		// Success=0 , Failure=1 , Error=2
		int status = 0;

		/**
		 * Sends "TokSe", "nm", "mobno", "CatCode" and "feedback" as UTF-8 JSON. A response Status
		 * of 1 maps to status 0 and any other integer to 1; any exception, including a missing
		 * "result" or "Status" key, maps to 2.
		 */
		protected String postFeedback(String... params) {

			try {
				URL url = new URL(getFeedbackPost());
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(5000);
				connection.setReadTimeout(5000);
				connection.setRequestMethod("POST");
				connection
						.setRequestProperty("Content-Type", "application/json");
				connection.setDoOutput(true);
				connection.connect();

				JSONObject data = new JSONObject();
				data.put("TokSe", TokSe());
				data.put("nm", name);
				data.put("mobno", mobile);
				data.put("CatCode", categoryCode);
				data.put("feedback", comment);

				Writer writer = new BufferedWriter(new OutputStreamWriter(
						connection.getOutputStream(), "UTF-8"));
				writer.write(data.toString());
				// Closing the writer completes the request body before the response is read.
				writer.close();

				reader = new BufferedReader(new InputStreamReader(connection
						.getInputStream()));
				StringBuilder buffer = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null)
					buffer.append(line);

				JSONObject response = new JSONObject(buffer.toString());
				result = response.getString("result");
				int responseCode = response.getInt("Status");
				if (responseCode == 1)
					status = 0;
				else
					status = 1;

				if (reader != null)
					reader.close();
				if (connection != null)
					connection.disconnect();
			} catch (Exception localException) {
				status = 2;
				if (connection != null)
					connection.disconnect();
			} finally {
				if (dataOutput != null)
					try {
						dataOutput.close();
					} catch (Exception localException) {
					}
			}
			return "ok";
		}

		@Override
		protected String doInBackground(String... params) {
			return postFeedback(params);
		}

		/**
		 * On success the form is cleared for another entry; on failure it keeps its contents so
		 * the user can retry.
		 */
		protected void showSubmitResult(String rec) {
			if (status == 0) {
				progressDialog.dismiss();
				Toast.makeText(getApplicationContext(),
						helper.getSuccessMessage(), Toast.LENGTH_SHORT).show();
				resetForm();
			}

			if (status == 1) {
				Toast.makeText(getApplicationContext(),
						helper.getErrorMessage(), Toast.LENGTH_SHORT).show();
				progressDialog.dismiss();
			}

			if (status == 2) {
				Toast.makeText(getApplicationContext(),
						helper.getErrorMessage(), Toast.LENGTH_SHORT).show();
				progressDialog.dismiss();
			}

			progressDialog.dismiss();

		}

		@Override
		protected void onPostExecute(String result) {
			showSubmitResult(result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(Feedback.this, "",
					helper.getLoadingMessage());
			name = nameInput.getText().toString().trim();
			mobile = numberInput.getText().toString().trim();
			// The spinner position indexes categoryCodes directly, which works because the adapter
			// was built from categoryNames in the same order.
			categoryCode = categoryCodes[serviceSpinner
					.getSelectedItemPosition()];
			comment = commentInput.getText().toString().trim();

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);

		// Setup Drawer Layout
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// drawer and activityTitle are set here, before setupDrawer() runs.
		drawer = drawerLayout;
		activityTitle = getTitle().toString();

		// Setup Expandable Option Menu
		expandableList = (ExpandableListView) findViewById(R.id.lvExp);
		// Created before any text is read from it, since every label and message on this screen
		// comes from helper.
		helper = new SearchHelper(expandableList, this);
		helper.setupMenu();

		// Setup Toolbar
		setupDrawer();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// Set screen title
		language = helper.getLanguage();
		titleView = (TextView) findViewById(R.id.textView_Title);
		titleView.setText(helper.getTitleText());

		// Set Footer text
		footerView = (TextView) findViewById(R.id.footer);
		footerView.setText(helper.getFooterText());

		// Load feedback category list
		new CategoryLoadTask().execute();
	}
}
