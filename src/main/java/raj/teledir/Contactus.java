/*
 * Shows the contact details of the district the user last saved, read from the "MyTeleData"
 * preferences that District's set button writes. onCreate first wires the drawer menu, title and
 * footer through SearchHelper. It then builds one block of text from the stored address, phone and
 * e-mail, in English or Hindi according to SearchHelper's language. Pressing back replaces this
 * screen with a fresh MainActivity.
 */
package raj.teledir;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.widget.ExpandableListView;
import android.widget.TextView;

public class Contactus extends BaseActivity {
	
	private TextView titleView,footerView;
	private SearchHelper strings;
	private String     language = "";
	private TextView tv;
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
		setContentView(R.layout.contactus);
		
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
	    titleView.setText(strings.getContactUsTitle());
	    footerView = (TextView) findViewById(R.id.footer);
	   	footerView.setText(strings.getFooterText());
	   	
	   	tv = (TextView) findViewById(R.id.contactus_statis);
	   	SharedPreferences myPref = getSharedPreferences(
	   			"MyTeleData", Context.MODE_PRIVATE);
	   	String contact = "";
	   	// Only the language code "E" picks the English address under Dist_Addr; any other value
	   	// uses Dist_AddrH. Phone and mail are the same in both branches. Each comma in the address
	   	// becomes a line break, so "Collectorate,Jaipur" shows on two lines. If no district has
	   	// been saved, every getString falls back to "", and only the labels appear.
	   	if(strings.getLanguage().equals("E")){
	   		contact = myPref.getString("Dist_Addr", "").replace(",", "\n") + "\n\n Phone: "
	   				+ myPref.getString("Dist_Phone", "")
	   				+ "\n\n E-mail: " + myPref.getString("Dist_Mail", "");
	   	}else{
	   		contact = myPref.getString("Dist_AddrH", "").replace(",", "\n") + "\n\n फोन: "
	   				+ myPref.getString("Dist_Phone", "")
	   				+ "\n\n ई-मेल: " + myPref.getString("Dist_Mail", "");
	   	}
	   	tv.setText(contact);
	}
}
