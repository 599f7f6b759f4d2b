/*
 * Shows a disclaimer screen with the same drawer, title and footer setup as the other screens,
 * driven by SearchHelper. The disclaimer text from SearchHelper is rendered as HTML in a WebView
 * rather than a TextView. Back replaces the screen with a fresh MainActivity and clears the task.
 */
package raj.teledir;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;

public class Disclaimer_Activity extends BaseActivity {
	
	private TextView titleView,footerView;
	private SearchHelper strings;
	private String     language = "";
	private WebView webView;
	private ExpandableListView expandableList;
	private DrawerLayout drawerLayout;
	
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
		setContentView(R.layout.x_disclaimer_activity);
		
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
	    footerView = (TextView) findViewById(R.id.footer);
	   	footerView.setText(strings.getFooterText());
	   	webView = (WebView) findViewById(R.id.disclaimer_text);
	   	// The title is set from SearchHelper, so it follows the same language as the disclaimer
	   	// body loaded below.
	   	titleView.setText(strings.getDisclaimerTitle());
	   	// The text is wrapped in a body with justified alignment and handed over as UTF-8 HTML, so
	   	// Hindi text and any '#' or '%' show as written.
	   	webView.loadDataWithBaseURL(null, "<html><body style='text-align:justify'>"+strings.getDisclaimerText()+"</body></html>", "text/html", "UTF-8", null);
	}
}
