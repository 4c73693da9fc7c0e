/*
 * A popup listing the user's lists, read from the content provider and sorted by name. Rows whose
 * uuid is '__history' or '__favorites' are left out. Tapping a row checks the device into that
 * list through DeviceManager, notifies the caller's ListPickerCallback, then closes the popup. The
 * close button only dismisses.
 */
package fr.drasaria.android.prixing.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.location.Location;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import fr.drasaria.android.prixing.adapter.ListsAdapter;
import fr.drasaria.android.prixing.app.DeviceManager;
import fr.drasaria.android.prixing.location.LocatorManager;
import fr.drasaria.android.prixing.model.List;
import fr.drasaria.android.prixing.model.Shop;
import fr.drasaria.android.prixing.provider.ContentHelper;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.beamy.R;

public class ListPickerDialog extends Dialog {

    /**
     * Lets the opener react, for example by refreshing, after the device has been checked into
     * another list.
     */
    public interface ListPickerCallback {
        public void onNewListSelected();
    }

    public ListPickerDialog(final Activity activity, final ListPickerCallback callback) {
        super(activity, R.style.PopupDialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.list_picker_dialog);

        Location userLocation = LocatorManager.get(activity).getUserLocation();

        ListsAdapter adapter = new ListsAdapter(activity, false);
        // Overwrites slot 8 of the static Shop.Query.PROJECTION array with a distance column built
        // from the user's location. Every later reader of that array sees the change.
        Shop.Query.PROJECTION[8] = ContentHelper.buildDistanceProjection(userLocation);
        // The query uses List.Query.PROJECTION. The cursor stays open for the dialog's lifetime
        // because the item click handler reads rows from it.
        final Cursor cursor = activity.getContentResolver().query(PrixingContract.Lists.CONTENT_URI, List.Query.PROJECTION, "uuid!='__history' AND uuid!='__favorites'", null, "name");
        adapter.changeCursor(cursor);

        ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // The adapter is backed by this same cursor, so a list position maps directly to a
                // cursor row. Columns 1 and 2 of that row are passed to checkInList.
                cursor.moveToPosition(position);
                DeviceManager.get(activity).checkInList(cursor.getString(1), cursor.getString(2));
                callback.onNewListSelected();
                dismiss();
            }
        });

        final Button closeBtn = (Button) findViewById(R.id.close);
        closeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
