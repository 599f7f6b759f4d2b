/*
 * Lets the user pick a district from a list downloaded from a server, and saves that district's
 * details in the "MyTeleData" preferences that other screens such as Contactus read. onCreate sets
 * up the drawer, title and footer, starts DistrictFetchTask, and shows a spinner holding one empty
 * placeholder entry. The task posts a JSON body to the address returned by getDistrict() and fills
 * seven parallel arrays from the reply's "result" array. It records the outcome in resultCode, and
 * showResult, on the main thread, either rebinds the spinner to the names or returns to
 * MainActivity with a message. The set button saves the entries found at the spinner's position.
 */
package raj.teledir;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class District extends BaseActivity {

	static {
		System.loadLibrary("native-lib");
	}
	
	private TextView titleView,footerView;
	private String     language = "";
	private SearchHelper strings;
	private Spinner districts;
	private Button setBtn;
	private ArrayAdapter<String> adapter;
	private android.support.v7.app.AlertDialog.Builder alertDialogBuilder;
	/**
	 * These are parallel arrays: index i in each one belongs to the i-th object of the server's
	 * result. Each starts as one empty string, which matches the single placeholder spinner entry.
	 * The spinner position indexes them directly, so the spinner must always be bound to Name or
	 * NameHindi in the same order.
	 */
	private String[] Code={""}, Name={""}, NameHindi={""}, AddrHindi={""}, Addr={""}, Phone={""}, Mail={""};
	private ExpandableListView expandableList;
	private DrawerLayout drawerLayout;
	
    /**
     * Both methods come from the "native-lib" library loaded in the static block. getDistrict()
     * supplies the request URL, and TokSe() supplies the value sent under the "TokSe" key.
     */
    public native String getDistrict();
    public native String TokSe();
	
	@Override
	public void onBackPressed(){		
		this.finish();
		Intent intent = new Intent(this,MainActivity.class);
   		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
   		startActivity(intent);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_district);
		
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawer = drawerLayout;
		activityTitle = getTitle().toString();
		
		expandableList= (ExpandableListView) findViewById(R.id.lvExp);
		strings = new SearchHelper(expandableList, this);
		strings.setupMenu();
		setupDrawer();
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		language = strings.getLanguage();
	    titleView = (TextView) findViewById(R.id.textView_Title);
	   	titleView.setText(strings.getSelectDistrictText());
	    footerView = (TextView) findViewById(R.id.footer);
	   	footerView.setText(strings.getFooterText());
	   	
	   	alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
		// The OK button only closes the dialog. The builder is reused each time the user taps set
		// without choosing a district.
		alertDialogBuilder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
        			@Override
        			public void onClick(DialogInterface dialog,int which) { 
        				dialog.cancel();
        				return;
    			}
    		});
	   	// The task can start before the spinner and adapter exist. onPostExecute runs on the main
	   	// thread, and this onCreate also runs on that thread, so it cannot run until onCreate has
	   	// returned and districts is assigned.
	   	new DistrictFetchTask().execute();
	   	
	   	districts = (Spinner) findViewById(R.id.districts_name);
	   	// A one-item placeholder, shown until showResult swaps in the downloaded names.
	   	adapter = new ArrayAdapter<String>(this,R.layout.spinner_item, new String[]{""});
	    districts.setAdapter(adapter);
	    adapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
	    
	    setBtn = (Button) findViewById(R.id.button_set);
	    setBtn.setText(strings.getSetButtonText());
	    setBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// If the trimmed selected item exactly equals either label, the prompt is shown
				// and nothing is saved. Any other text counts as a district.
				if(districts.getSelectedItem().toString().trim().equals("Select District") || districts.getSelectedItem().toString().trim().equals("जिला चुनिए")){
					alertDialogBuilder.setMessage(strings.getSelectDistrictText());
			        alertDialogBuilder.create().show();
				} else {
				SharedPreferences myPref = getSharedPreferences(
	                    "MyTeleData", Context.MODE_PRIVATE);
	            SharedPreferences.Editor editor = myPref.edit();
	            // Each value is taken at the same spinner position. Contactus reads Dist_Addr,
	            // Dist_AddrH, Dist_Phone and Dist_Mail. commit() writes synchronously, so the
	            // values are stored before MainActivity starts.
	            editor.putString("Dist_Code", Code[districts.getSelectedItemPosition()]);
	            editor.putString("Dist_Name", Name[districts.getSelectedItemPosition()]);
	            editor.putString("Dist_NameH", NameHindi[districts.getSelectedItemPosition()]);
	            editor.putString("Dist_Addr", Addr[districts.getSelectedItemPosition()]);
	            editor.putString("Dist_AddrH", AddrHindi[districts.getSelectedItemPosition()]);
	            editor.putString("Dist_Phone", Phone[districts.getSelectedItemPosition()]);
	            editor.putString("Dist_Mail", Mail[districts.getSelectedItemPosition()]);
	            editor.commit();
	            District.this.finish();
	            Intent intent = new Intent(District.this,MainActivity.class);
				startActivity(intent);
				}
			}
		});
	}
	
	/**
	 * Sets resultCode to 0 when the arrays were filled, 1 when the server's Status is not 1, and 2
	 * on any exception, including timeouts and JSON errors. doInBackground writes the activity's
	 * arrays off the main thread, and showResult reads them afterwards on the main thread.
	 */
	private class DistrictFetchTask extends AsyncTask<String,String,String> {
	    
		private BufferedReader reader;
	    private HttpURLConnection connection;
	    private DataOutputStream writer;
	    private ProgressDialog    progressDialog;
	    JSONArray result;
		
	    int resultCode = 0;
	    @Override
	    protected String doInBackground(String... params) {
	            try{
	                // A POST with setDoOutput(true) is needed to send the JSON body written below.
	                connection = (HttpURLConnection) new URL(getDistrict()).openConnection();
	                // Waits 12000 ms, that is 12 seconds, for the connection and for each read.
	                connection.setConnectTimeout(12000);
	                connection.setReadTimeout(12000);
	                connection.setRequestMethod("POST");
	                connection.setRequestProperty("Content-Type", "application/json");
	                connection.setDoOutput(true);
	                connection.connect();
	                JSONObject json = new JSONObject();
	                // The request body is {"TokSe": <native value>, "ip": "0"}, sent as raw bytes.
	                json.put("TokSe", TokSe());
	                json.put("ip", "0");
	                writer = new DataOutputStream(connection.getOutputStream());
	                writer.writeBytes(json.toString());
	                writer.flush();
	                // Get the server response
	                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
	                StringBuilder sb = new StringBuilder();
	                String line = null;

	                // Read Server Response
	                while((line = reader.readLine()) != null)
	                {
	                        // Append server response in string
	                        sb.append(line);
	                }
	                json = new JSONObject(sb.toString());
	                // A missing "Status" makes getInt throw, which gives resultCode 2. When Status
	                // is 1, every array is replaced by one sized to the result: with 33 objects
	                // each array has length 33, and Code[5] is the "dc" of the sixth object. A
	                // missing key in any object throws, which also gives 2.
	                if(json.getInt("Status")==1){
	                	result = json.getJSONArray("result");
		                Code = new String[result.length()];
		                Name = new String[result.length()];
		                NameHindi = new String[result.length()];
		                Addr = new String[result.length()];
		                AddrHindi = new String[result.length()];
		                Phone = new String[result.length()];
		                Mail = new String[result.length()];
		                for(int i=0;i<result.length();i++){
			                Code[i] = result.getJSONObject(i).getString("dc");
			                Name[i] = result.getJSONObject(i).getString("dn");
			                NameHindi[i] = result.getJSONObject(i).getString("dnh");
			                Addr[i] = result.getJSONObject(i).getString("condtl");			                
			                AddrHindi[i] = result.getJSONObject(i).getString("condtl_h");
			                Phone[i] = result.getJSONObject(i).getString("ph");
			                Mail[i] = result.getJSONObject(i).getString("mail");
			                }
	                }else{
	                   	// The server replied but reported a status other than 1, so the arrays
	                   	// keep their previous contents.
	                   	resultCode = 1;
	                }
	                if(reader != null)
	                {
	                	reader.close();
	                }
	                if(connection != null)
	                {
	                	connection.disconnect();
	                }
	         } catch(Exception e) {
	         	// Any failure from connecting through parsing ends here, so showResult only has to
	         	// check resultCode.
	         	resultCode = 2;
	         	if(connection != null)
	            {
	                connection.disconnect();
	            }
	          } finally
	          {
	            // The writer is closed on every path, and errors from closing it are ignored.
	            if(writer != null)
		         {
		            try {
		                writer.close();
		               }
		            catch (Exception e) { }
		         }
	          }
	          
	         // The returned string carries no status; showResult branches on resultCode instead.
	         return "ok";
	        }

	    @Override
	    protected void onPostExecute(String result)
	    {
	        showResult(result);
	    }

	    @Override
	    protected void onPreExecute()
	    {
	        // The dialog is shown before the background work starts, and each branch of showResult
	        // dismisses it.
	        this.progressDialog = ProgressDialog.show( District.this,"",strings.getLoadingMessage());
	    }

	    protected void showResult(String result)
	    {
	        if(resultCode == 0)
	        {
	            try
	            {
	            	// "E" binds the English names and any other language the Hindi ones. Both
	            	// arrays share positions with Code, Addr and the rest.
	            	if (strings.getLanguage().equals("E")) {
	                    adapter = new ArrayAdapter<String>(District.this,R.layout.spinner_item, Name);
	            	} else {
	            		adapter = new ArrayAdapter<String>(District.this,R.layout.spinner_item, NameHindi);
	            	}
	                districts.setAdapter(adapter);
	                adapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
	                adapter.notifyDataSetChanged();
	                progressDialog.dismiss();
	            }
	            catch(Exception e)
	            {   Toast.makeText(getApplicationContext(),strings.getErrorMessage(), Toast.LENGTH_SHORT).show();
	            	progressDialog.dismiss();
	            	District.this.finish();
	            	Intent intent = new Intent(District.this,MainActivity.class); 
	    			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	    			startActivity(intent);
	            }
	        }
	        // Code 1 shows the no-data message and returns to a fresh MainActivity on a cleared
	        // task.
	        if(resultCode == 1) {
	        	Toast.makeText(getApplicationContext(),strings.getNoDataMessage(), Toast.LENGTH_SHORT).show();
	        		progressDialog.dismiss();
	        		District.this.finish();
	            	Intent intent = new Intent(District.this,MainActivity.class); 
	    			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	    			startActivity(intent);
	        }
	        // Code 2 shows the error message and leaves the screen the same way.
	        if(resultCode == 2) {
	        	Toast.makeText(getApplicationContext(),strings.getErrorMessage(), Toast.LENGTH_SHORT).show();
        		progressDialog.dismiss();
        		District.this.finish();
            	Intent intent = new Intent(District.this,MainActivity.class); 
    			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    			startActivity(intent);
        }
	       
	    }
	}
}
