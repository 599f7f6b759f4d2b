package raj.teledir;

import android.support.v7.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as a launcher would, with Robolectric as its host, and prints what the first
 * screen shows. Run it with: mvn -q test -Dtest=StartExample
 */
public class StartExample extends TestSupport {

    @Test
    public void startApp() throws Exception {
        // Starts MainActivity with no intent, as a launcher would.
        MainActivity main = start(MainActivity.class, null);
        System.out.println("Title:  " + main.getTitle());
        System.out.println("Body:   " + text(main, R.id.Main_Text));
        System.out.println("Footer: " + text(main, R.id.footer));
        // There may be no dialog, so print one only if it is showing, such as the language prompt.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // This is the support AlertDialog, so its title uses the appcompat id.
            TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
            System.out.println("Dialog: " + title.getText());
            ListAdapter items = dialog.getListView().getAdapter();
            for (int i = 0; i < items.getCount(); i++) {
                System.out.println("  - " + items.getItem(i));
            }
        }
    }
}
