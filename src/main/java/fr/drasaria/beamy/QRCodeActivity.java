/*
 * Shows a scanned code and offers actions on it. onCreate reads the code from saved state or the
 * launching intent, then chooses by prefix between posting it to the server through the API
 * runner, opening it as a link, or listing menu actions. Menu taps in onItemClick copy, mail or
 * text the code, or hand it to ScanListViewActivity, whose picked list comes back to
 * onActivityResult and is stored with addQrCodeToList. mQRCode is the state all these steps share,
 * and it is saved across recreation. Server replies arrive on mApiHandler, which shows the
 * returned message and closes the screen once it is acknowledged.
 */
package fr.drasaria.beamy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import fr.drasaria.beamy.base.BaseActivity;
import fr.drasaria.beamy.type.InfoScan;
import fr.drasaria.beamy.widget.TitleBar;
import fr.drasaria.util.Helper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class QRCodeActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	
	public static final String TAG = "QRCodeActivity";
	public static final boolean DEBUG = false;
	/**
	 * The scanned text every action works on; it stays null when no code was passed, which makes
	 * onCreate finish at once.
	 */
	private String mQRCode = null;
	/**
	 * Request code that lets onActivityResult recognise the result of the list picker.
	 */
	private static final int RETURN_FROM_LIST = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A restored instance already holds the code, so the intent is not read again and the code
		// is not stored a second time.
		if (savedInstanceState != null) {
			mQRCode = (String)savedInstanceState.get("qrcode");
		}
		else {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				if (extras.containsKey("qrcode")) {
					mQRCode = extras.getString("qrcode");
					// Only codes passed under qrcode are stored, and list id 0 makes
					// addQrCodeToList use the insert without a list id. Codes with the prefix that
					// is posted to the server below are not stored, and codes under
					// qrcode_from_list are shown without being stored again.
					if (!mQRCode.startsWith("prixing://")) {
						addQrCodeToList(0, mQRCode);
					}
				}
				else if (extras.containsKey("qrcode_from_list")) {
					mQRCode = extras.getString("qrcode_from_list");
				}
			}
		}
		
		if (mQRCode == null) {
			finish();
		}
		else {
			
			setContentView(R.layout.qrcode_activity);
			
			mTitleBar = new TitleBar(this);
			mTitleBar.setInfoText(getString(R.string.qrcode));
			
			TextView code = ((TextView) findViewById(R.id.qrcode_value));
			ListView menu = (ListView)findViewById(R.id.qrcode_listview);
		
			// Server path: the screen shows a waiting text and the code is posted to the link
			// endpoint, and the reply lands in mApiHandler.
			if (mQRCode.startsWith("prixing://")) {
				code.setText(getString(R.string.patientez));
				Bundle bundle = new Bundle();
				bundle.putString("qrcode", mQRCode);
				mBeamy.getApiRunner().request("POST", "link", bundle, mApiHandler);
			}
			else if (mQRCode.startsWith("http://") || mQRCode.startsWith("https://") || (mQRCode.startsWith("market://"))) {
				// Web and store links are handed to whichever app handles them and this screen
				// closes; if none does, a toast is shown and the screen stays open.
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mQRCode));
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);	
					startActivity(intent);
					finish();
				}
				catch (ActivityNotFoundException e) {
					Toast.makeText(this, R.string.qrcode_error_url, Toast.LENGTH_SHORT).show();
				}
			}
			else {
				// Any other text is shown as is, with a menu. Each cell pairs a label with an
				// action id that onItemClick switches on; for example the second cell carries 1,
				// which is ArrayMenuAdapter.CLIPBOARD.
				code.setText(mQRCode);
				ArrayList<MenuCellContent> content = new ArrayList<MenuCellContent>();
				content.add(new MenuCellContent(R.string.qrcode_list, 4));
				content.add(new MenuCellContent(R.string.qrcode_clipboard, 1));
				content.add(new MenuCellContent(R.string.qrcode_email, 2));
				content.add(new MenuCellContent(R.string.qrcode_sms, 3));
				menu.setAdapter(new ArrayMenuAdapter(this, content));
				menu.setOnItemClickListener(this);
			}
		}
	}

	/**
	 * Keeps the code under the same key that onCreate reads first, so a recreated screen keeps its
	 * code.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("qrcode", mQRCode);
	}

	public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
		// The cell's id, not its position, picks the action, so the menu order can change without
		// touching this switch.
		MenuCellContent cell = (MenuCellContent) parent.getItemAtPosition(position);
		switch (cell.id) {
		case ArrayMenuAdapter.OPEN:
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mQRCode));
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);	
				startActivity(intent);
			}
			catch (ActivityNotFoundException e) {
				Toast.makeText(this, R.string.qrcode_error_url, Toast.LENGTH_SHORT).show();
			}
			break;
		case ArrayMenuAdapter.LIST:
			// Opens the list picker with add_ean set, which makes it return the chosen list
			// instead of opening it.
			Intent intent = new Intent(this, ScanListViewActivity.class);
			intent.putExtra("add_ean", mQRCode);
			startActivityForResult(intent, RETURN_FROM_LIST);
			break;
		case ArrayMenuAdapter.CLIPBOARD:
			ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
			clipboard.setText(mQRCode);
			Toast.makeText(this, R.string.qrcode_clipboard_ok, Toast.LENGTH_SHORT).show();
			break;
		case ArrayMenuAdapter.EMAIL:
			try {
				Intent mailto = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
				mailto.putExtra(Intent.EXTRA_TEXT, mQRCode);
				mailto.setType("text/plain");
				mailto.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);	
				startActivity(mailto);
			}
			catch (ActivityNotFoundException e) {
				Toast.makeText(this, R.string.partager_erreur_email, Toast.LENGTH_SHORT).show();
			}
			break;
		case ArrayMenuAdapter.SMS:
			try {
				// The sms_body extra fills the body of a new message that has no recipient yet.
				Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
				sms.putExtra("sms_body", mQRCode);
				sms.putExtra("compose_mode", true);
				sms.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				startActivity(sms);
			}
			catch (ActivityNotFoundException e) {
				Toast.makeText(this, R.string.partager_erreur_sms, Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}
	
	 public void onActivityResult(int requestCode, int resultCode, Intent intent) {
			super.onActivityResult(requestCode, resultCode, intent);
		 
			switch (requestCode) {
	        	case (RETURN_FROM_LIST) : {
	        		// A cancelled pick stores nothing. On success, the picker's list_name and
	        		// id_list extras name the list for the toast and the insert.
	        		if (resultCode == Activity.RESULT_OK) {
	        			String list_name = intent.getExtras().getString("list_name");
	        			int id_list = intent.getExtras().getInt("id_list");
	        			addQrCodeToList(id_list, mQRCode);
	        			Toast.makeText(this, getString(R.string.qrcode_list_ok, list_name), Toast.LENGTH_SHORT).show();
	        		}
	        		break;
	        	}
			}
		}

	 /**
	  * Builds a scan record for the code, tagged with the last known location and the checked-in
	  * place. It stores the record in the given list when the id is positive, and otherwise
	  * through the insert that takes no list id.
	  */
	 private void addQrCodeToList(int list, String code) {
		 InfoScan info = new InfoScan("qrcode", mBeamy.getLastKnownLocation(), mBeamy.getCheckedInLocationId(), mBeamy.getCheckedInLocationName(), "http://www.app-host.example/img/qrcode_cell.png", code);
		 if (list > 0) {
			 mBeamy.getDataHelper().insertListEntry(list, info);
		 }
		 else {
			 mBeamy.getDataHelper().insertListEntry(info);
		 }
	 }
	 
	 /**
	  * Adapter for the action menu; the constants are the ids that onItemClick switches on.
	  */
	 class ArrayMenuAdapter extends ArrayAdapter<MenuCellContent> {
		    public static final int OPEN = 0, CLIPBOARD = 1, EMAIL = 2, SMS = 3, LIST = 4;
		    Activity mContext;
		    ArrayList<MenuCellContent> mContent;

		    ArrayMenuAdapter(Activity context, ArrayList<MenuCellContent> content) {
		        super(context, R.layout.qrcode_menu_cell, content);
		        this.mContext  = context;
		        this.mContent = content;
		    }
		    
		    /**
		     * Reuses a recycled row when given one; the holder tag caches the label view, so
		     * findViewById runs only when a row is first inflated.
		     */
		    public View getView(int position, View convertView, ViewGroup parent) {
		        View row = convertView;
		        
		        MyTag tag;
				if (row == null) {
					tag = new MyTag();
					row = View.inflate(mContext, R.layout.qrcode_menu_cell, null);
					tag.label = (TextView) row.findViewById(R.id.qrcode_menu_cell_label);
					row.setTag(tag);
				}
				else {
					tag = (MyTag)row.getTag();
				}
		                
		        tag.label.setText(getString(mContent.get(position).title));
		        
		        return row;
		    }
		    
		    private class MyTag {
		    	TextView label;
		    }
		}
		
		
		/**
		 * One menu entry: title is a string resource id and id is one of the ArrayMenuAdapter
		 * action constants.
		 */
		class MenuCellContent {
			int title;
			int id;
			
			public MenuCellContent(int title, int id) {
				this.title = title;
				this.id = id;
			}
		 }
		 
		 
		// Callback
			protected Handler mApiHandler = new Handler() {
			    // Handles each API reply; the reply body arrives as a JSON string under the json
			    // key of the message data.
			    public void handleMessage(Message msg) {
					JSONObject json = null;
			    	try {
		            	Bundle b = msg.getData();
		            			        	
		            	if (b != null) {
		            		if (b.containsKey("json")) {
				            	json = new JSONObject(b.getString("json"));
		            		}
		            	}

		            	switch(msg.what) {
			            	// A success that carries a message shows it in a dialog whose OK
			            	// button closes the screen; a success without one leaves the waiting
			            	// text in place.
			            	case (R.id.api_result_ok):
			            		if (json.has("message")) {
				            		AlertDialog.Builder alert = new AlertDialog.Builder(QRCodeActivity.this);
			         			    alert.setTitle(QRCodeActivity.this.getString(R.string.message));
			         			    alert.setMessage(json.getString("message"));
			         			    alert.setIcon(R.drawable.icon_small);
			         			    alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			         			        public void onClick(DialogInterface dialog, int whichButton) {
				         			    	finish();
			         			        }
			         			    });
			         			    alert.show();
			            		}
			            		break;
			            	// A network failure only shows an alert, and the screen stays open.
			            	case (R.id.api_error_io_exception):
			            		Helper.showAlert(QRCodeActivity.this, R.string.message, R.string.api_error_no_network, R.drawable.icon_small);
			            		break;
		            	}
		            } catch (JSONException e) {
				    	// A reply that cannot be parsed is reported through the app object rather
				    	// than shown to the user.
				    	mBeamy.reportExceptionToCapptain(e);
		            }
			    }
			};

	 
}
