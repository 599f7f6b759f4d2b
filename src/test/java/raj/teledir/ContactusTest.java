/*
 * Checks that the contact screen shows the stored district's address, phone and mail. A comma in
 * the address becomes a line break, and the labels and address switch to the Hindi forms when
 * Hindi is chosen.
 */
package raj.teledir;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContactusTest extends TestSupport {

    @Test
    public void showsChosenDistrictsAddressPhoneAndMail() throws Exception {
        preferences().edit().putString("Dist_Addr", "Collectorate,Kota").putString("Dist_AddrH", "कलेक्ट्रेट,कोटा")
                .putString("Dist_Phone", "0744-2450500").putString("Dist_Mail", "collector.kota@example.org").commit();
        choose("E", "103");
        Contactus english = start(Contactus.class, null);
        assertEquals("Contact Us", text(english, R.id.textView_Title));
        assertEquals("Collectorate\nKota\n\n Phone: 0744-2450500\n\n E-mail: collector.kota@example.org",
                text(english, R.id.contactus_statis));
        // Only the language changes here, so the Hindi address must come from Dist_AddrH rather
        // than Dist_Addr.
        choose("H", "103");
        assertEquals("कलेक्ट्रेट\nकोटा\n\n फोन: 0744-2450500\n\n ई-मेल: collector.kota@example.org",
                text(start(Contactus.class, null), R.id.contactus_statis));
    }
}
