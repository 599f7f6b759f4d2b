/*
 * Shows the outcome of a directory search as an HTML page in a WebView. onCreate sets up the
 * drawer, titles and web view, then starts SearchTask, which shows a progress dialog and posts a
 * JSON query to a URL returned by a native method. The query is built from the intent's Source
 * extra and its search fields, and the task records its outcome in state. onPostExecute then
 * either renders the returned offices and their records as an HTML table, or shows a message and
 * returns to the search screen matching Source, falling back to MainActivity. Phone links in the
 * page open the dialer.
 */
package raj.teledir;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ExpandableListView;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class Search_Result extends BaseActivity {

    static {
        // Loads the native library behind the four native methods below; it runs when the class is
        // first loaded, before any of them can be called.
        System.loadLibrary("native-lib");
    }

    /**
     * Frees the web view, closes this screen and reopens the search screen named by the Source
     * extra. Cadre, Dept, Adv and Desig each map to their own activity, and any other value falls
     * back to MainActivity. The same routing is repeated on every failure path in this class.
     */
    @Override
    public void onBackPressed() {

        if(wv != null) {
            wv.clearHistory();
            wv.destroy();
        }

        finish();

        Intent navintent = new Intent(this, MainActivity.class);

        if(extras.getString("Source").equals("Cadre"))
            navintent = new Intent(this, Search_Cadre.class);

        if(extras.getString("Source").equals("Dept"))
            navintent = new Intent(this, Search_Dept.class);

        if(extras.getString("Source").equals("Adv"))
            navintent = new Intent(this, Search_Adv.class);

        if(extras.getString("Source").equals("Desig"))
            navintent = new Intent(this, Search_Desig.class);

        startActivity(navintent);

    }

    /**
     * Opened and disconnected by the task's background thread.
     */
    private HttpURLConnection httpcon;
    private BufferedReader reader;
    private WebView wv;
    private  ExpandableListView expandableList;
    private DrawerLayout drawerLayout;
    private String lang = "";
    /**
     * Only ever appended to, so the page holds the output of the one search this activity instance
     * runs.
     */
    private StringBuilder str_htm = new StringBuilder("");
    private Bundle extras;
    private SearchHelper sh;
    private TextView textView_Title, footer;
    private DataOutputStream wr;

    /**
     * Their results are used as the request URLs; the result of TokSe is sent as the TokSe field
     * of every request body.
     */
    public native String getAdvHTML();
    public native String getCadreHTML();
    public native String getDeptHTML();
    public native String TokSe();

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(wv != null)
            wv.destroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.searchresult_activity);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // drawer and activityTitle are not declared here, so they come from BaseActivity; both are
        // set before setupDrawer() runs.
        drawer = drawerLayout;
        activityTitle = getTitle().toString();

        expandableList = (ExpandableListView)findViewById(R.id.lvExp);

        sh = new SearchHelper(expandableList, this);
        sh.setupMenu();
        setupDrawer();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        lang = sh.getLanguage();

        // The Source extra set by the calling screen decides the request URL, the request body and
        // which screen the user is sent back to.
        extras = getIntent().getExtras();

        textView_Title = (TextView)findViewById(R.id.textView_Title);
        textView_Title.setText(sh.getTitleText());

        footer = (TextView)findViewById(R.id.footer);
        footer.setText(sh.getFooterText());

        wv = (WebView) findViewById(R.id.searchresult_text);
        wv.clearHistory();
        // Single-column layout, overview mode and a wide viewport together fit the wide result
        // table to the screen width, and zoomOut starts the page zoomed out.
        wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        wv.getSettings().setTextSize(WebSettings.TextSize.LARGER);
        wv.getSettings().setLoadWithOverviewMode(true);
        wv.getSettings().setUseWideViewPort(true);
        wv.zoomOut();

        wv.setWebViewClient(new WebViewClient() {

            // The WebResourceRequest overload is the one called on Android N and later; older
            // releases call the String overload below. Both return true, so the web view never
            // navigates: a tel: link opens the dialer with the number filled in, and any other
            // link is ignored.
            @TargetApi(Build.VERSION_CODES.N)
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                    Uri uri = request.getUrl();

                    if (uri.toString().startsWith("tel:")) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                        startActivity(intent);
                    }

                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                }

                return true;
            }


        });

        try {
            // execute() returns at once and the request runs on a background thread. This catch
            // therefore sees only failures raised while starting the task; request errors reach
            // the user through state in onPostExecute.
            new SearchTask().execute(new String[0]);
        } catch (Exception ex){
            Toast.makeText(getApplicationContext(),sh.getErrorMessage(),Toast.LENGTH_SHORT).show();
            finish();

            Intent navintent = new Intent(this, MainActivity.class);

            if(extras.getString("Source").equals("Cadre"))
                navintent = new Intent(this, Search_Cadre.class);

            if(extras.getString("Source").equals("Dept"))
                navintent = new Intent(this, Search_Dept.class);

            if(extras.getString("Source").equals("Adv"))
                navintent = new Intent(this, Search_Adv.class);

            if(extras.getString("Source").equals("Desig"))
                navintent = new Intent(this, Search_Desig.class);

            startActivity(navintent);

        }

    }

    /**
     * Raw AsyncTask: doInBackground(Object[]) forwards to the String varargs version, while
     * onPreExecute and onPostExecute run on the UI thread before and after it. The background half
     * only sets Result and state; every view change waits for onPostExecute.
     */
    private class SearchTask extends AsyncTask {

        private ProgressDialog progress;
        private JSONArray Result;
        // 0 = ok, 1 = server reported an error status, 2 = request failed
        private int state = 0,ResOk=0,Connection=0;

        /**
         * Not itself an override; it is reached through the Object[] bridge below. It returns "ok"
         * in every case, so the outcome must be read from state, not from the return value.
         */
        protected String doInBackground(String... prog) {

            try {
                String tokse = "", url = "";
                JSONObject jsonfile = null;

                tokse = TokSe();

                if(extras.getString("Source", "").equals("Cadre")){
                    url = getCadreHTML();
                }

                if(extras.getString("Source", "").equals("Dept")){
                    url = getDeptHTML();
                }

                if(extras.getString("Source", "").equals("Adv")){
                    url = getAdvHTML();
                }

                // Desig requests use the same getDeptHTML URL as Dept; only the request body
                // differs.
                if(extras.getString("Source", "").equals("Desig")){
                    url = getDeptHTML();
                }

                // If Source matches none of the four names, url stays empty, new URL throws, and
                // the catch sets state to 2.
                URL REST_URL = new URL(url);
                httpcon = (HttpURLConnection) REST_URL.openConnection();
                // Both values are in milliseconds: 1200000 ms is 20 minutes for connecting and
                // again for each read.
                httpcon.setConnectTimeout(1200000);
                httpcon.setReadTimeout(1200000);
                httpcon.setRequestMethod("POST");
                httpcon.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                httpcon.setRequestProperty("Accept-Charset", "UTF-8");
                // setDoOutput allows a request body, which is written after connect() through
                // getOutputStream further down.
                httpcon.setDoOutput(true);
                httpcon.connect();

                JSONObject jsonObject = new JSONObject();

                // Every body carries LangCh, TokSe, DistCode and SearchDir "A", plus nmToSearch
                // and tel from the extras. The search keys then differ by source: Cadre adds
                // cadre, Dept adds OffCode, Desig sends an empty OffCode plus desigCode, and Adv
                // adds nothing more.
                if(extras.getString("Source", "").equals("Cadre")){
                    jsonObject.put("LangCh", sh.getLanguage());
                    jsonObject.put("TokSe", tokse);
                    jsonObject.put("DistCode", sh.getDistCode());
                    jsonObject.put("SearchDir", "A");
                    jsonObject.put("cadre", extras.getString("cadre"));
                    jsonObject.put("nmToSearch", extras.getString("nmToSearch"));
                    jsonObject.put("tel", extras.getString("tel"));
                }

                if(extras.getString("Source", "").equals("Dept")){
                    jsonObject.put("LangCh", sh.getLanguage());
                    jsonObject.put("TokSe", tokse);
                    jsonObject.put("DistCode", sh.getDistCode());
                    jsonObject.put("SearchDir", "A");
                    jsonObject.put("OffCode", extras.getString("OffCode"));
                    jsonObject.put("nmToSearch", extras.getString("nmToSearch"));
                    jsonObject.put("tel", extras.getString("tel"));
                }

                if(extras.getString("Source", "").equals("Desig")){
                    jsonObject.put("LangCh", sh.getLanguage());
                    jsonObject.put("TokSe", tokse);
                    jsonObject.put("DistCode", sh.getDistCode());
                    jsonObject.put("SearchDir", "A");
                    jsonObject.put("OffCode", "");
                    jsonObject.put("desigCode", extras.getString("desigCode"));
                    jsonObject.put("nmToSearch", extras.getString("nmToSearch"));
                    jsonObject.put("tel", extras.getString("tel"));
                }

                if(extras.getString("Source", "").equals("Adv")){
                    jsonObject.put("LangCh", sh.getLanguage());
                    jsonObject.put("TokSe", tokse);
                    jsonObject.put("DistCode", sh.getDistCode());
                    jsonObject.put("SearchDir", "A");
                    jsonObject.put("nmToSearch", extras.getString("nmToSearch"));
                    jsonObject.put("tel", extras.getString("tel"));
                }

                //Send the POST out
                Writer out = new BufferedWriter(new OutputStreamWriter(httpcon.getOutputStream(),"UTF-8"));
                // The writer is closed before the response is read, so the whole body is flushed
                // to the server first.
                out.write(jsonObject.toString());
                out.close();

                // getInputStream throws for an HTTP error status, which ends up in the catch as
                // state 2.
                reader = new BufferedReader(new InputStreamReader(httpcon.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;

                // readLine drops line breaks, so the lines are joined directly; the JSON parses
                // the same without them.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                jsonfile = new JSONObject(sb.toString());

                // Only Status 1 counts as success; any other value means no data (state 1). A
                // missing Status key, or a missing result array on Status 1, throws and becomes
                // state 2.
                if (jsonfile.getInt("Status") == 1) {

                    Result = jsonfile.getJSONArray("result");

                } else {
                    state = 1;
                }

                //Close the connections
                if(reader!=null)
                    reader.close();

                if(httpcon!=null)
                    httpcon.disconnect();

            }catch(Exception e){
                // Every failure above ends here, including a bad URL, a timeout, an HTTP error or
                // malformed JSON. Result stays null, which onPostExecute tolerates because it
                // reads Result only when state is 0.
                state=2;

                if(httpcon!=null)
                    httpcon.disconnect();
            } finally {

                if (wr != null) {
                    try{
                        wr.close();
                    }catch (Exception e){}
                }

            }

            return "ok";
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return doInBackground((String[]) params);
        }

        @Override
        protected void onPostExecute(Object res) {

            // state stays 0 only when Status was 1 and nothing threw, so Result is always set
            // inside this branch.
            if (state == 0) {

                try {
                    textView_Title = (TextView)findViewById(R.id.textView_Title);
                    textView_Title.setText(sh.getResultTitleText());

                    // For each office the table has one header row, then a block for each record
                    // in its OffWiseRec array. A block is four rows beside a base64 JPEG photo
                    // that spans them, followed by a dashed divider row.
                    str_htm.append("<html><body><table border='0' frame='void' width='100%' cellpadding='10'>");

                    for(int i=0;i<Result.length();i++){

                        // Language E gives English labels and "Records"; any other language gives
                        // the Hindi labels of the else branch in the same layout.
                        if(sh.getLanguage().equals("E")) {
                            str_htm.append("<tr><td valign='top' colspan=5 align=center><font color='#642aa3'><b>" + Result.getJSONObject(i).getString("OffName") + "</b></font> - " + Result.getJSONObject(i).getString("NoOfRecords") + " Records" + "</td></tr>");

                            // Mobile links get a +91 prefix, so a mob of 9876543210 becomes
                            // tel:+919876543210, while office and residence numbers are linked as
                            // sent. These tel: links are what the WebViewClient in onCreate turns
                            // into dialer intents.
                            for (int k = 0; k < Result.getJSONObject(i).getJSONArray("OffWiseRec").length(); k++)
                                str_htm.append("<tr><td rowspan=4><img src=\"data:image/jpg;base64," + Result.getJSONObject(i).getJSONArray("OffWiseRec").getJSONObject(k).getString("img") + "\" width=200 height=200 </td><td valign='top'><b>Designation:</b></td><td valign='top'>" + Result.getJSONObject(i).getJSONArray("OffWiseRec").getJSONObject(k).getString("desg") + "</td><td valign='top'><b>Name:</b></td><td valign='top'>" + Result.getJSONObject(i).getJSONArray("OffWiseRec").getJSONObject(k).getString("nm") + "</td></tr><tr><td valign='top'><b>Mobile:</b></td><td valign='top'><a href=\"tel:+91" + Result.getJSONObject(i).getJSONArray("OffWiseRec").getJSONObject(k).getString("mob") + "\">" + Result.getJSONObject(i).getJSONArray("OffWiseRec").getJSONObject(k).getString("mob") + "</a></td><td valign='top'><b>Office:</b></td><td valign='top'><a href=\"tel:" + Result.getJSONObject(i).getJSONArray("OffWiseRec").getJSONObject(k).getString("oph1") + "\">" + Result.getJSONObject(i).getJSONArray("OffWiseRec").getJSONObject(k).getString("oph1") + "</td></tr><tr><td valign='top'><b>Fax:</b></td><td valign='top'>" + Result.getJSONObject(i).getJSONArray("OffWiseRec").getJSONObject(k).getString("faxno") + "</td><td valign='top'><b>Residence:</b></td><td valign='top'><a href=\"tel:" + Result.getJSONObject(i).getJSONArray("OffWiseRec").getJSONObject(k).getString("rph1") + "\">" + Result.getJSONObject(i).getJSONArray("OffWiseRec").getJSONObject(k).getString("rph1") + "</td></tr><tr><td valign='top'><b>Email:</b></td><td valign='top'>" + Result.getJSONObject(i).getJSONArray("OffWiseRec").getJSONObject(k).getString("ml1") + "</td></tr><tr rowspan=2><td colspan=5 align=center>--------------------------------------------------------------</td></tr>");
                        }else{
                            str_htm.append("<tr><td valign='top' align=center colspan=8><font color='#642aa3'><b>" + Result.getJSONObject(i).getString("OffName") + "</b></font> - " + Result.getJSONObject(i).getString("NoOfRecords") + " रिकार्ड्स" + "</td></tr>");

                            for (int k = 0; k < Result.getJSONObject(i).getJSONArray("OffWiseRec").length(); k++)
                                str_htm.append("<tr><td rowspan=4><img src=\"data:image/jpg;base64," + Result.getJSONObject(i).getJSONArray("OffWiseRec").getJSONObject(k).getString("img") + "\" width=200 height=200 </td><td valign='top'><b>पद:</b></td><td valign='top'>" + Result.getJSONObject(i).getJSONArray("OffWiseRec").getJSONObject(k).getString("desg") + "</td><td valign='top'><b>नाम:</b></td><td valign='top'>" + Result.getJSONObject(i).getJSONArray("OffWiseRec").getJSONObject(k).getString("nm") + "</td></tr><tr><td valign='top'><b>मोबाइल:</b></td><td valign='top'><a href=\"tel:+91" + Result.getJSONObject(i).getJSONArray("OffWiseRec").getJSONObject(k).getString("mob") + "\">" + Result.getJSONObject(i).getJSONArray("OffWiseRec").getJSONObject(k).getString("mob") + "</a></td><td valign='top'><b>कार्यालय:</b></td><td valign='top'><a href=\"tel:" + Result.getJSONObject(i).getJSONArray("OffWiseRec").getJSONObject(k).getString("oph1") + "\">" + Result.getJSONObject(i).getJSONArray("OffWiseRec").getJSONObject(k).getString("oph1") + "</td></tr><tr><td valign='top'><b>फैक्स:</b></td><td valign='top'>" + Result.getJSONObject(i).getJSONArray("OffWiseRec").getJSONObject(k).getString("faxno") + "</td><td valign='top'><b>निवास:</b></td><td valign='top'><a href=\"tel:" + Result.getJSONObject(i).getJSONArray("OffWiseRec").getJSONObject(k).getString("rph1") + "\">" + Result.getJSONObject(i).getJSONArray("OffWiseRec").getJSONObject(k).getString("rph1") + "</td></tr><tr><td valign='top'><b>ईमेल:</b></td><td valign='top'>" + Result.getJSONObject(i).getJSONArray("OffWiseRec").getJSONObject(k).getString("ml1") + "</td></tr><tr rowspan=2><td colspan=5 align=center>--------------------------------------------------------------</td></tr>");
                        }
                    }

                    // Loaded as UTF-8 so the Hindi labels display; the photos are inline data
                    // URIs, so the page needs nothing from a base URL.
                    wv.loadDataWithBaseURL(null, str_htm.toString(), "text/html", "UTF-8", null);

                    // The dialog from onPreExecute is dismissed on every path out of
                    // onPostExecute.
                    progress.dismiss();

                } catch(Exception ee){

                    // A missing key or a field of the wrong type in any record throws inside the
                    // loop. The partly built page is then never shown, and the user returns to the
                    // search screen with the error message.
                    Toast.makeText(getApplicationContext(),sh.getErrorMessage(),Toast.LENGTH_SHORT).show();
                    progress.dismiss();
                    finish();

                    Intent navintent = new Intent(Search_Result.this, MainActivity.class);

                    if(extras.getString("Source").equals("Cadre"))
                        navintent = new Intent(Search_Result.this, Search_Cadre.class);

                    if(extras.getString("Source").equals("Dept"))
                        navintent = new Intent(Search_Result.this, Search_Dept.class);

                    if(extras.getString("Source").equals("Adv"))
                        navintent = new Intent(Search_Result.this, Search_Adv.class);

                    if(extras.getString("Source").equals("Desig"))
                        navintent = new Intent(Search_Result.this, Search_Desig.class);

                    startActivity(navintent);

                }
            }

            if (state == 1) {
                // The server answered but without Status 1, so the user gets the no-data message
                // rather than the error message.
                Toast.makeText(getApplicationContext(),sh.getNoDataMessage(),Toast.LENGTH_SHORT).show();
                progress.dismiss();
                finish();

                Intent navintent = new Intent(Search_Result.this, MainActivity.class);

                if(extras.getString("Source").equals("Cadre"))
                    navintent = new Intent(Search_Result.this, Search_Cadre.class);

                if(extras.getString("Source").equals("Dept"))
                    navintent = new Intent(Search_Result.this, Search_Dept.class);

                if(extras.getString("Source").equals("Adv"))
                    navintent = new Intent(Search_Result.this, Search_Adv.class);

                if(extras.getString("Source").equals("Desig"))
                    navintent = new Intent(Search_Result.this, Search_Desig.class);

                startActivity(navintent);

            }

            if (state == 2) {
                // A request or parsing failure in the background ends here, with the general error
                // message.
                Toast.makeText(getApplicationContext(),sh.getErrorMessage(),Toast.LENGTH_SHORT).show();
                progress.dismiss();
                finish();

                Intent navintent = new Intent(Search_Result.this, MainActivity.class);

                if(extras.getString("Source").equals("Cadre"))
                    navintent = new Intent(Search_Result.this, Search_Cadre.class);

                if(extras.getString("Source").equals("Dept"))
                    navintent = new Intent(Search_Result.this, Search_Dept.class);

                if(extras.getString("Source").equals("Adv"))
                    navintent = new Intent(Search_Result.this, Search_Adv.class);

                if(extras.getString("Source").equals("Desig"))
                    navintent = new Intent(Search_Result.this, Search_Desig.class);

                startActivity(navintent);

            }

        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground starts, so the loading dialog covers the
            // whole request until onPostExecute dismisses it.
            progress = ProgressDialog.show(Search_Result.this, "", sh.getLoadingMessage());
        }

    }
}
