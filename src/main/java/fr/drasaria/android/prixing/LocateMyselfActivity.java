/*
 * Reuses the point-placing screen in a locate-myself mode by setting the intent action before the
 * parent's creation runs, and reports its own screen view.
 */
package fr.drasaria.android.prixing;

import android.os.Bundle;

public class LocateMyselfActivity extends PlacePointActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The action has to be on the intent before super.onCreate runs, so the parent starts in
        // this mode.
        getIntent().setAction("fr.drasaria.beamy.action.LOCATE_MYSELF");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        sendView("Se localiser");
    }
}
