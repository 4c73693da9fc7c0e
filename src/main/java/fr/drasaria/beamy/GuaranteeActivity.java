/*
 * Runs a five-level guarantee picker backed by a local "guarantee" SQLite table, which is
 * refreshed from a remote API before the picker is built. onCreate sends the stored table version
 * to the "guarantee_private" endpoint. ApiHandler then receives the api_init, api_result_ok and
 * api_eof messages. When new content arrives, DbgpSaveTask rewrites the table in the background
 * before updateUi runs; otherwise updateUi runs at once. Each spinner's choice filters the
 * distinct values queried for the next one, and a full selection yields a price, a monthly figure
 * and a link that can be opened or emailed through a second endpoint.
 */
package fr.drasaria.beamy;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import fr.drasaria.beamy.base.BaseActivity;
import fr.drasaria.beamy.widget.TitleBar;
import fr.drasaria.util.Helper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ties the picker views, the two API handlers and the save task together; view changes happen in
 * handler callbacks, listeners and AsyncTask main-thread callbacks.
 */
public class GuaranteeActivity extends BaseActivity {
	public static final String TAG = "GuaranteeActivity";
	public static final boolean DEBUG = false;

	private Spinner mSpinner1;
	private Spinner mSpinner2;
	private Spinner mSpinner3;
	private Spinner mSpinner4;
	private Spinner mSpinner5;
	private LinearLayout mLinearLayoutAction;
	private LinearLayout mLinearLayoutResult;
	private ScrollView mScrollView;
	private LinearLayout mLinearLayout2;
	private LinearLayout mLinearLayout3;
	private LinearLayout mLinearLayout4;
	private LinearLayout mLinearLayout5;
	/**
	 * Link from the last computed result; the order and email buttons read it at click time, so
	 * they use the latest computation rather than the one current when their listener was set.
	 */
	private String mLink;
	
	private ApiHandler mApiHandler;
	private ApiHandlerEmail mApiHandlerEmail;
	/**
	 * Both request methods interrupt this thread if it is still alive before starting the next
	 * request, so an email request can cut short a pending table refresh.
	 */
	private Thread mApiThread;
	/**
	 * Created here so the isShowing() checks in the handlers have a dialog object even before
	 * api_init replaces it with a shown one.
	 */
	private ProgressDialog mDialog;
	/**
	 * Horizontal 0 to 100 progress dialog for the table rewrite; created on api_result_ok and
	 * advanced by DbgpSaveTask.onProgressUpdate.
	 */
	private ProgressDialog mPingDialog;
	/**
	 * Rows received from the server, each itself a JSON array passed to saveGuarantee; set by
	 * ApiHandler before DbgpSaveTask reads it on its worker thread.
	 */
	private JSONArray mJsonContent;
	private String mJsonVersion;
	/**
	 * Typed as a plain AsyncTask so it can hold either the retained instance or the result of a
	 * fresh execute().
	 */
	private AsyncTask<Void, Integer, Boolean> mSaveTask;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guarantee_activity);     
        
	     // Instanciations
	     mTitleBar = new TitleBar(this);
	     mTitleBar.setInfoText(getString(R.string.dashboard_guarantee));        

	     // Boutons
	     mTitleBar.showButton2(R.drawable.ic_title_close, new View.OnClickListener() {
	    	 @Override
	    	 public void onClick(View v) {
	    		 finish();    
	    	 }
	     });  
    
	     mScrollView = (ScrollView)findViewById(R.id.guarantee_scroll_view);
	     mLinearLayout2 = (LinearLayout)findViewById(R.id.linear_layout_2);
	     mLinearLayout3 = (LinearLayout)findViewById(R.id.linear_layout_3);
	     mLinearLayout4 = (LinearLayout)findViewById(R.id.linear_layout_4);
	     mLinearLayout5 = (LinearLayout)findViewById(R.id.linear_layout_5);
	     
	     mSpinner1 = (Spinner)findViewById(R.id.spinner1);
	     mSpinner2 = (Spinner)findViewById(R.id.spinner2);
	     mSpinner3 = (Spinner)findViewById(R.id.spinner3);
	     mSpinner4 = (Spinner)findViewById(R.id.spinner4);
	     mSpinner5 = (Spinner)findViewById(R.id.spinner5);
	     mLinearLayoutAction = (LinearLayout) findViewById(R.id.simuler_linear_layout);
	     // The action and result panels start hidden and appear only once the fifth spinner has a
	     // non-blank value.
	     mLinearLayoutAction.setVisibility(View.GONE);
	     mLinearLayoutResult = (LinearLayout) findViewById(R.id.result_linear_layout);
  	     mLinearLayoutResult.setVisibility(View.GONE);
	     
	     // Both handlers are built here on the main thread, so the API runner's messages are
	     // handled on it and may touch views.
	     mApiHandler = new ApiHandler();
	     mApiHandlerEmail = new ApiHandlerEmail();
	     
	     // Si la tâche de sauvegarde conservée a été annulée, je la relance
	     mSaveTask = (DbgpSaveTask) getLastNonConfigurationInstance();
	     // A retained task that was not cancelled is kept as it is, and a null (nothing retained)
	     // skips this; only a cancelled task is replaced by a new one.
	     if (mSaveTask != null && mSaveTask.isCancelled()) {
	    	 mSaveTask = new DbgpSaveTask().execute();
	     }
	     
	     mDialog = new ProgressDialog(this);
	     // The spinners are filled only after the API round trip ends, through api_eof or the save
	     // task, not here.
	     requestGuarantee();
	     
	}
	
	/**
	 * Fills the first spinner and wires the cascade; called once the table is current. Every level
	 * follows one rule: a blank selection hides all lower spinners, greys their containers and
	 * hides the action and result panels; a non-blank one shows the next spinner, greens its
	 * container and reloads its adapter with values matching all selections so far. Example:
	 * clearing spinner 2 greys containers 3 to 5 while spinner 1's choice stands.
	 */
	public void updateUi() {		
		 // Spinner 1 -----------------------------------------
	     ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, selectGuarantee1());
	     adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	     mSpinner1.setAdapter(adapter);
	     
	     // Lower levels start hidden and appear only as each upper one gets a non-blank value.
	     mSpinner2.setVisibility(View.GONE);
	     mSpinner3.setVisibility(View.GONE);
	     mSpinner4.setVisibility(View.GONE);
	     mSpinner5.setVisibility(View.GONE);
	     
		 mSpinner1.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

				public void onItemSelected (AdapterView<?> parentView, View selectedItemView, int position, long id) {
					// The blank entry that selectGuarantee1 always puts first stands for no type
					// chosen.
					if (((String)mSpinner1.getSelectedItem()).compareTo("") == 0) {
						mSpinner2.setVisibility(View.GONE);
						mSpinner3.setVisibility(View.GONE);
						mSpinner4.setVisibility(View.GONE);
						mSpinner5.setVisibility(View.GONE);
						mLinearLayout2.setBackgroundColor(getResources().getColor(R.color.alert_gray));
						mLinearLayout3.setBackgroundColor(getResources().getColor(R.color.alert_gray));
						mLinearLayout4.setBackgroundColor(getResources().getColor(R.color.alert_gray));
						mLinearLayout5.setBackgroundColor(getResources().getColor(R.color.alert_gray));
						mLinearLayoutAction.setVisibility(View.GONE);
						mLinearLayoutResult.setVisibility(View.GONE);
						
					}
					else {
				    	 mSpinner2.setVisibility(View.VISIBLE);
				    	 // Any change above the last level hides the action and result panels, so
				    	 // a price from an earlier selection does not stay on screen.
				    	 mLinearLayoutAction.setVisibility(View.GONE);
				    	 mLinearLayoutResult.setVisibility(View.GONE);
				    	 mLinearLayout2.setBackgroundColor(getResources().getColor(R.color.alert_green));
						
						 // Spinner 2 -----------------------------------------
					     ArrayAdapter<String> adapter = new ArrayAdapter<String>(GuaranteeActivity.this, android.R.layout.simple_spinner_item, selectGuarantee2((String) mSpinner1.getSelectedItem()));
					     adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					     mSpinner2.setAdapter(adapter);
			    	 }
				}

				public void onNothingSelected (AdapterView<?> parentView) {
				}
		 });
			
	     mSpinner2.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

				public void onItemSelected (AdapterView<?> parentView, View selectedItemView, int position, long id) {
					if (((String)mSpinner2.getSelectedItem()).compareTo("") == 0) {
						mSpinner3.setVisibility(View.GONE);
						mSpinner4.setVisibility(View.GONE);
						mSpinner5.setVisibility(View.GONE);
						mLinearLayout3.setBackgroundColor(getResources().getColor(R.color.alert_gray));
						mLinearLayout4.setBackgroundColor(getResources().getColor(R.color.alert_gray));
						mLinearLayout5.setBackgroundColor(getResources().getColor(R.color.alert_gray));
						mLinearLayoutAction.setVisibility(View.GONE);
						mLinearLayoutResult.setVisibility(View.GONE);
					}
					else {
				    	 mSpinner3.setVisibility(View.VISIBLE);
				    	 mLinearLayoutAction.setVisibility(View.GONE);
				    	 mLinearLayoutResult.setVisibility(View.GONE);
				    	 mLinearLayout3.setBackgroundColor(getResources().getColor(R.color.alert_green));
						
						 // Spinner 3 -----------------------------------------
					     ArrayAdapter<String> adapter = new ArrayAdapter<String>(GuaranteeActivity.this, android.R.layout.simple_spinner_item, selectGuarantee3((String) mSpinner1.getSelectedItem(), (String) mSpinner2.getSelectedItem()));
					     adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);		    	    
				    	 mSpinner3.setAdapter(adapter);			      
				    	 // Posted so the scroll runs after this event, once the newly visible
				    	 // spinner has been laid out.
				    	 mScrollView.post(new Runnable() {
				    		 @Override
				    		 public void run() {
				    			 mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
				    		 }
					     });
			    	 }
				}

				public void onNothingSelected (AdapterView<?> parentView) {
				}
		 });
	     
	     mSpinner3.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

				public void onItemSelected (AdapterView<?> parentView, View selectedItemView, int position, long id) {
					if (((String)mSpinner3.getSelectedItem()).compareTo("") == 0) {
						mSpinner4.setVisibility(View.GONE);
						mSpinner5.setVisibility(View.GONE);
						mLinearLayout4.setBackgroundColor(getResources().getColor(R.color.alert_gray));
						mLinearLayout5.setBackgroundColor(getResources().getColor(R.color.alert_gray));
						mLinearLayoutAction.setVisibility(View.GONE);
						mLinearLayoutResult.setVisibility(View.GONE);
					}
					else {
				    	 mSpinner4.setVisibility(View.VISIBLE);
				    	 mLinearLayoutAction.setVisibility(View.GONE);
				    	 mLinearLayoutResult.setVisibility(View.GONE);
				    	 mLinearLayout4.setBackgroundColor(getResources().getColor(R.color.alert_green));
						
						 // Spinner 4 -----------------------------------------
					     ArrayAdapter<String> adapter = new ArrayAdapter<String>(GuaranteeActivity.this, android.R.layout.simple_spinner_item, selectGuarantee4((String) mSpinner1.getSelectedItem(), (String) mSpinner2.getSelectedItem(), (String) mSpinner3.getSelectedItem()));
					     adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);		    	    
					     mSpinner4.setAdapter(adapter);			      
				    	 mScrollView.post(new Runnable() {
				    		 @Override
				    		 public void run() {
				    			 mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
				    		 }
					     });
			    	 }	
				}

				public void onNothingSelected (AdapterView<?> parentView) {
				}
		 });
	     
	   mSpinner4.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

			public void onItemSelected (AdapterView<?> parentView, View selectedItemView, int position, long id) {
				if (((String)mSpinner4.getSelectedItem()).compareTo("") == 0) {
					mSpinner5.setVisibility(View.GONE);
					mLinearLayout5.setBackgroundColor(getResources().getColor(R.color.alert_gray));
					mLinearLayoutAction.setVisibility(View.GONE);
					mLinearLayoutResult.setVisibility(View.GONE);
				}
				else {
			    	 mSpinner5.setVisibility(View.VISIBLE);
			    	 mLinearLayoutAction.setVisibility(View.GONE);
			    	 mLinearLayoutResult.setVisibility(View.GONE);
			    	 mLinearLayout5.setBackgroundColor(getResources().getColor(R.color.alert_green));
					
					 // Spinner 5 -----------------------------------------
				     ArrayAdapter<String> adapter = new ArrayAdapter<String>(GuaranteeActivity.this, android.R.layout.simple_spinner_item, selectGuarantee5((String) mSpinner1.getSelectedItem(), (String) mSpinner2.getSelectedItem(), (String) mSpinner3.getSelectedItem(), (String) mSpinner4.getSelectedItem()));
				     adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);		    	    
				     mSpinner5.setAdapter(adapter);			      
			    	 mScrollView.post(new Runnable() {
			    		 @Override
			    		 public void run() {
			    			 mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
			    		 }
				     });
		    	 }
			}

			public void onNothingSelected (AdapterView<?> parentView) {
			}
		 });
	   
	   mSpinner5.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

			public void onItemSelected (AdapterView<?> parentView, View selectedItemView, int position, long id) {
				if (((String)mSpinner5.getSelectedItem()).compareTo("") == 0) {
					mLinearLayoutAction.setVisibility(View.GONE);
					mLinearLayoutResult.setVisibility(View.GONE);
				}
				else {
			    	 // Only a full five-level selection reveals the action panel; the result stays
			    	 // hidden until that panel is clicked.
			    	 mLinearLayoutAction.setVisibility(View.VISIBLE);
			    	 mLinearLayoutResult.setVisibility(View.GONE);
			    	 mScrollView.post(new Runnable() {
			    		 @Override
			    		 public void run() {
			    			 mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
			    		 }
				     });
		    	 }
			}

			public void onNothingSelected (AdapterView<?> parentView) {
			}
		 });
	   
	   // Computes the offer for the current five selections, shows it, and wires the order and
	   // email buttons to the resulting link.
	   mLinearLayoutAction.setOnClickListener(new View.OnClickListener() {
		   	@Override
			public void onClick(View v) {
				String str1 = (String) mSpinner1.getSelectedItem();
				String str2 = (String) mSpinner2.getSelectedItem();
				String str3 = (String) mSpinner3.getSelectedItem();
				String str4 = (String) mSpinner4.getSelectedItem();
				String str5 = (String) mSpinner5.getSelectedItem();
				
				Log.d(TAG, "------------------------> str1 "+str1);
				Log.d(TAG, "------------------------> str2 "+str2);
				Log.d(TAG, "------------------------> str3 "+str3);
				Log.d(TAG, "------------------------> str4 "+str4);
				Log.d(TAG, "------------------------> str5 "+str5);
				// Holds the price at index 0 and the link at index 1, both taken from the first
				// matching row.
				String[] result = selectGuaranteeFinal(str1, str2, str3, str4, str5);
				
				DecimalFormat df = new DecimalFormat();
				df.setMaximumFractionDigits(2);
				df.setDecimalSeparatorAlwaysShown(true);
				
				// Le prix se termine par un suffixe de 3 caractères
				Double prix = Double.parseDouble(result[0].substring(0,result[0].length()-3));
				Log.d(TAG, "------------------------> prix "+prix);
				// Only the first character of the duration is read, as a count of years, so a
				// duration starting with "3" gives 36 months.
				int nb_month = Integer.parseInt(str5.substring(0,1))*12;
				Log.d(TAG, "------------------------> nb_month "+nb_month);
				Double per_month = prix/nb_month;
				// Truncates to two decimals rather than rounding: 100 / 36 = 2.777… becomes 277
				// hundredths, shown as 2.77.
				float res = ((int)(per_month * 100))/100f;
				
				mLinearLayoutResult.setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.result_price_text_view)).setText(result[0]);
				((TextView)findViewById(R.id.result_desc_text_view)).setText("soit l'équivalent de " + res + " € / mois pendant " + str5 + " ans");
				// Stored in the field so the listeners below read the latest link when clicked.
				mLink = result[1];
				
		    	LinearLayout commander = (LinearLayout) findViewById(R.id.commander_linear_layout);			    	
		    	// Opens the link with ACTION_VIEW, letting the system pick the app that handles
		    	// the URI.
		    	commander.setOnClickListener(new View.OnClickListener() {
		    		@Override
		    		public void onClick(View v) {	
		    			String url = mLink;
		    			Intent i = new Intent(Intent.ACTION_VIEW);
		    			i.setData(Uri.parse(url));
		    			startActivity(i);
		    		}
		    	});
		    	
		    	// EMAIL GARANTIE PRIVEE -----------------------------------------
		    	EditText editText = (EditText) findViewById(R.id.gp_email_edit_text);
		    	// Prefills the email field only when getUser_2() returns a user with a non-empty
		    	// email; otherwise the field keeps its current text.
		    	if (mBeamy.getUser_2() != null && mBeamy.getUser_2().getEmail().compareTo("") != 0)
		    		editText.setText(mBeamy.getUser_2().getEmail());
		    	
	    	 	// Action "Bouton Envoyer l'email"
				Button button = (Button) findViewById(R.id.gp_email_button);
		    	button.setOnClickListener(new View.OnClickListener() {			
					@Override
					public void onClick(View v) {
						String email = ((EditText)findViewById(R.id.gp_email_edit_text)).getText().toString();
						// An invalid address shows an alert and sends nothing.
						if (Helper.isEmailValid(email))
							requestGuaranteeEmail(email, mLink);
						else
							Helper.showAlert(GuaranteeActivity.this, R.string.erreur, R.string.erreur_email_invalide, R.drawable.icon_small);									
					}
				});
		    	
		    	// With the action panel hidden after computing, the user must change a selection
		    	// to show it again.
		    	mLinearLayoutAction.setVisibility(View.GONE);
		    	mScrollView.post(new Runnable() {
		    		@Override
		    		public void run() {
		    			mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
		    		}
			     });
			}
	   });
	   
	}
	
	/**
	 * Lists distinct garantie_type values, grouped by that column, behind a leading blank entry
	 * that is always present so the picker starts with no choice.
	 */
	public String[] selectGuarantee1() {
  	 	ArrayList<String> list = new ArrayList<String>();
	    mBeamy.getDataHelper();
	    Cursor cursor = mBeamy.getDataHelper().getDb().query("guarantee", new String[] {"garantie_type"}, null , null, "garantie_type", null, null);
	    list.add("");
	    while (cursor.moveToNext()) {		
	    	list.add(cursor.getString(0));						
		}
	    if (cursor != null && !cursor.isClosed()) cursor.close();
	    String[] result = new String[list.size()];
	    for (int i = 0; i < result.length; i++)
	    	result[i] = list.get(i);
	    return result;
	}
	
	/**
	 * Distinct gp_famille values for the chosen type. The blank entry is added only when there are
	 * two or more values, so a lone value is itself the selection without a blank choice before
	 * it; with no rows the array is empty.
	 */
	public String[] selectGuarantee2(String guarantee1) {
	  	ArrayList<String> list = new ArrayList<String>();
	  	mBeamy.getDataHelper();
	  	Cursor cursor = mBeamy.getDataHelper().getDb().query("guarantee", new String[] {"gp_famille"}, "garantie_type = ?", new String[] {guarantee1}, "gp_famille", null, null);
	  	if (cursor.getCount() > 1) list.add("");
	  	while (cursor.moveToNext()) {
	  		list.add(cursor.getString(0));
	  	}
	  	if (cursor != null && !cursor.isClosed()) cursor.close();
	  	String[] result = new String[list.size()];
	  	for (int i = 0; i < result.length; i++)
	  		result[i] = list.get(i);
	  	return result;
	}
	
	/**
	 * Same pattern as selectGuarantee2, giving distinct gp_categorie values for the chosen type
	 * and family.
	 */
	public String[] selectGuarantee3(String guarantee1, String guarantee2) {
	  	ArrayList<String> list = new ArrayList<String>();
	  	mBeamy.getDataHelper();
	  	Cursor cursor = mBeamy.getDataHelper().getDb().query("guarantee", new String[] {"gp_categorie"}, "garantie_type = ? and gp_famille = ?", new String[] {guarantee1, guarantee2}, "gp_categorie", null, null);
	  	if (cursor.getCount() > 1) list.add("");
	  	while (cursor.moveToNext()) {
	  		list.add(cursor.getString(0));
	  	}
	  	if (cursor != null && !cursor.isClosed()) cursor.close();
	  	String[] result = new String[list.size()];
	  	for (int i = 0; i < result.length; i++)
	  		result[i] = list.get(i);
	  	return result;
	}
	
	/**
	 * Distinct tranche values for the first three choices, reordered by sortByTranche after the
	 * optional blank entry is added.
	 */
	public String[] selectGuarantee4(String guarantee1, String guarantee2, String guarantee3) {
	  	ArrayList<String> list = new ArrayList<String>();
	  	mBeamy.getDataHelper();
	  	Cursor cursor = mBeamy.getDataHelper().getDb().query("guarantee", new String[] {"tranche"}, "garantie_type = ? and gp_famille = ? and gp_categorie = ?", new String[] {guarantee1, guarantee2, guarantee3}, "tranche", null, null);
	  	if (cursor.getCount() > 1) list.add("");
	  	while (cursor.moveToNext()) {
	  		list.add(cursor.getString(0));
	  	}
	  	// The blank entry has length 0, so sorting keeps it at the top.
	  	sortByTranche(list);
	  	if (cursor != null && !cursor.isClosed()) cursor.close();
	  	String[] result = new String[list.size()];
	  	for (int i = 0; i < result.length; i++)
	  		result[i] = list.get(i);
	  	return result;
	}
	
	/**
	 * Sorts by string length only, shortest first; Collections.sort is stable, so strings of equal
	 * length keep their query order. Example: ["", "5000", "500", "10000"] becomes ["", "500",
	 * "5000", "10000"].
	 */
	public void sortByTranche(ArrayList<String> listTranche) {
		Comparator<String> c = new Comparator<String>() {
			@Override
			public int compare(String object1, String object2) {
				return (object1.length() < object2.length()) ? -1 : (object1.length() > object2.length()) ? 1 : 0;
			}
		};
		Collections.sort(listTranche, c);
	}
	
	/**
	 * Distinct duree values for the first four choices; the action listener reads the first
	 * character of the chosen one as a number of years.
	 */
	public String[] selectGuarantee5(String guarantee1, String guarantee2, String guarantee3, String guarantee4) {
	  	ArrayList<String> list = new ArrayList<String>();
	  	mBeamy.getDataHelper();
	  	Cursor cursor = mBeamy.getDataHelper().getDb().query("guarantee", new String[] {"duree"}, "garantie_type = ? and gp_famille = ? and gp_categorie = ? and tranche = ?", new String[] {guarantee1, guarantee2, guarantee3, guarantee4}, "duree", null, null);
	  	if (cursor.getCount() > 1) list.add("");
	  	while (cursor.moveToNext()) {
	  		list.add(cursor.getString(0));
	  	}
	  	if (cursor != null && !cursor.isClosed()) cursor.close();
	  	String[] result = new String[list.size()];
	  	for (int i = 0; i < result.length; i++)
	  		result[i] = list.get(i);
	  	return result;
	}

	/**
	 * The columns are passed as one "prix, link" string, which still yields two cursor columns,
	 * price at 0 and link at 1. Only the first matching row is used; with no match, get(0) throws
	 * IndexOutOfBoundsException.
	 */
	public String[] selectGuaranteeFinal(String guarantee1, String guarantee2, String guarantee3, String guarantee4, String guarantee5) {
	  	ArrayList<String> listPrice = new ArrayList<String>();
	  	ArrayList<String> listLink = new ArrayList<String>();
	  	mBeamy.getDataHelper();
	  	Cursor cursor = mBeamy.getDataHelper().getDb().query("guarantee", new String[] {"prix, link"}, "garantie_type = ? and gp_famille = ? and gp_categorie = ? and tranche = ? and duree = ?", new String[] {guarantee1, guarantee2, guarantee3, guarantee4, guarantee5}, null, null, null);
	  	while (cursor.moveToNext()) {
	  		listPrice.add(cursor.getString(0));
	  		listLink.add(cursor.getString(1));
	  	}
	  	if (cursor != null && !cursor.isClosed()) cursor.close();
	  	String[] result = new String[] {listPrice.get(0), listLink.get(0)};
	  	return result;
	}
	
	/**
	 * Sends the version last stored under "guarantee_private"; the reply, carrying new content or
	 * an empty message, is routed to mApiHandler.
	 */
	private void requestGuarantee() {
		String version = mBeamy.getPreferences().getString("guarantee_private");
		Bundle params = new Bundle();
		params.putString("version", version);
		if (mApiThread != null && mApiThread.isAlive()) mApiThread.interrupt();
		mApiThread = mBeamy.getApiRunner().requestRails("GET",  "guarantee_private", params, this.mApiHandler);
	}
	
	/**
	 * Asks the server to email the link to the given address; replies go to mApiHandlerEmail.
	 */
	private void requestGuaranteeEmail(String email, String link) {
		Bundle params = new Bundle();
		params.putString("email", email);
		params.putString("link", link);
		if (mApiThread != null && mApiThread.isAlive()) mApiThread.interrupt();
		mApiThread = mBeamy.getApiRunner().requestRails("GET",  "guarantee_private_email", params, this.mApiHandlerEmail);
	}
	
	/**
	 * Replaces any previous ping dialog; a BadTokenException, thrown when the window token is no
	 * longer valid, is caught so showing the dialog cannot crash the activity.
	 */
	private void showPingProgressDialog() {
		dismissPingProgressDialog();
		try {
			mPingDialog = new ProgressDialog(this);
			mPingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mPingDialog.setMessage(getString(R.string.maj_gp));
			mPingDialog.setCancelable(false);
			mPingDialog.setMax(100);
			mPingDialog.setProgress(0);
			mPingDialog.show();
		} catch (WindowManager.BadTokenException e) {
			
		}
	}
	
	/**
	 * Does nothing when no dialog exists or it is already hidden; exceptions during dismissal are
	 * caught and ignored.
	 */
	private void dismissPingProgressDialog() {
		try {
			if (mPingDialog != null && mPingDialog.isShowing())
				mPingDialog.dismiss();
		} catch (IllegalArgumentException e) {
			// Ignoré
		} catch (Exception e) {

		}
	}
	
	/**
	 * Drives the table refresh. mHasChanged carries state from api_result_ok to api_eof: api_init
	 * resets it, api_result_ok sets it only for a non-empty message, and api_eof either starts
	 * DbgpSaveTask or builds the UI at once.
	 */
	private class ApiHandler extends Handler {
		private boolean mHasChanged;
		
		@Override
		public void handleMessage(Message message) {
			JSONObject json = new JSONObject();
			Bundle bundle;
			try {
				bundle = message.getData();
				if (bundle != null && bundle.containsKey("json"))
					json = new JSONObject(bundle.getString("json"));
				switch (message.what) {
					case R.id.api_init:
						Log.d(TAG, "------------------------> api_init");
						// Replaces the dialog created in onCreate with a shown indeterminate one.
						mDialog = ProgressDialog.show(GuaranteeActivity.this, "", "Initialisation du simulateur...");
						mHasChanged = false;
						break;
					case R.id.api_result_ok:
						Log.d(TAG, "---------> api_result_ok Start");
						// An empty message leaves the local table as it is, and mHasChanged stays
						// false.
						if (json.getString("message").length() != 0) {
							// The plain dialog is swapped for the horizontal progress dialog that
							// the save task advances.
							if (mDialog.isShowing()) mDialog.dismiss();
							showPingProgressDialog();
							mHasChanged = true;
							// The message field holds a JSON string whose Content array is the
							// full table.
							mJsonContent = new JSONObject(json.getString("message")).getJSONArray("Content");
							// The new version is stored once the save succeeds, so the next request sends it.
							mJsonVersion = json.getString("version");
						}
						Log.d(TAG, "---------> api_result_ok End");
						break;
					case R.id.api_eof:
						Log.d(TAG, "------------------------> api_eof");
						if (mHasChanged) {
							// The save task's onPostExecute or onCancelled closes the progress
							// dialog and calls updateUi, so neither happens here.
							mSaveTask = new DbgpSaveTask().execute();
						} else {
							if (mDialog.isShowing()) mDialog.dismiss();
				        	dismissPingProgressDialog();
				        	updateUi();
						}
						break;
					default:
						// Any other message code is passed to notifyError.
						mBeamy.notifyError(GuaranteeActivity.this, message);
						break;
				}
			} catch (JSONException e) {
				// A malformed reply is only logged; no branch after the failing parse runs.
				Log.d(TAG, "---> BUG " + e.getLocalizedMessage());
			}
		}
	};
	
	/**
	 * Handles the email request through the shared mDialog, which api_init replaces and
	 * api_result_ok dismisses.
	 */
	private class ApiHandlerEmail extends Handler {
		private boolean mHasChanged;
		
		@Override
		public void handleMessage(Message message) {
			JSONObject json = new JSONObject();
			Bundle bundle;
			try {
				bundle = message.getData();
				if (bundle != null && bundle.containsKey("json"))
					json = new JSONObject(bundle.getString("json"));
				switch (message.what) {
					case R.id.api_init:
						Log.d(TAG, "------------------------> api_init");
						mDialog = ProgressDialog.show(GuaranteeActivity.this, "", "Envoi de l'email...");
						break;
					case R.id.api_result_ok:
						Log.d(TAG, "---------> api_result_ok Start");
						Log.d(TAG, "---------> " + json.toString());
						if (mDialog.isShowing()) mDialog.dismiss();
						Log.d(TAG, "---------> api_result_ok End");
						break;
					case R.id.api_eof:
						Log.d(TAG, "------------------------> api_eof");
						// The confirmation is shown on api_eof whatever api_result_ok carried.
						Toast.makeText(GuaranteeActivity.this, "L'email a été envoyé !", Toast.LENGTH_SHORT).show();
						break;
					default:
						mBeamy.notifyError(GuaranteeActivity.this, message);
						break;
				}
			} catch (JSONException e) {
				Log.d(TAG, "---> BUG " + e.getLocalizedMessage());
			}
		}
	};
	
	/**
	 * Rewrites the guarantee table from mJsonContent inside one transaction, then builds the UI on
	 * the main thread.
	 */
	private class DbgpSaveTask extends AsyncTask<Void, Integer, Boolean> {
    	@Override
    	protected void onPreExecute() {
    		
    	}
    	
    	@Override
    	protected void onProgressUpdate(Integer... progress) {
    		// mPingDialog was created by showPingProgressDialog on api_result_ok before this task
    		// was started.
    		mPingDialog.setProgress(progress[0]);
    	}
    	
    	/**
    	 * Décomposition du résultat et stockage en base de données des garanties
    	 */
		@Override
		protected Boolean doInBackground(Void... params) {
        	try {
        		// Stockage en base
        		mBeamy.getDataHelper().getDb().beginTransaction();
        		// All old rows are deleted first; because this runs inside the transaction, the
        		// deletion is undone if the loop fails.
        		mBeamy.getDataHelper().getDb().delete("guarantee", null, null);
				int total = mJsonContent.length();
				
				for (int i = 0; i < total; i++) {
					// Progress is the share of rows done before row i: with 250 rows, i = 125
					// publishes 50 and the last row publishes 99, so it never reaches 100; with 0
					// rows the loop and its division are skipped.
					publishProgress((i * 100) / total);
					mBeamy.getDataHelper().saveGuarantee(mJsonContent.getJSONArray(i));
				}
				
				// Reached only when every row was saved; a JSONException skips both this and the
				// preference write, so endTransaction rolls back and the old table and version
				// remain.
				mBeamy.getDataHelper().getDb().setTransactionSuccessful();
				mBeamy.getPreferences().setKey("guarantee_private", mJsonVersion);
			} catch (JSONException e) {
				mBeamy.reportExceptionToCapptain(e);
			} finally {
				// endTransaction runs on every path, committing or rolling back depending on
				// whether setTransactionSuccessful was reached.
				if (mBeamy.getDataHelper().getDb() != null)
					mBeamy.getDataHelper().getDb().endTransaction();
			}
			// The result is true on every path, including a rolled-back save.
			return true;
		}

		
		@Override
		protected void onPostExecute(Boolean success) {
			dismissPingProgressDialog();
			// updateUi reads the table, so it runs only after the background write has ended.
			updateUi();
		}

		@Override
		protected void onCancelled() {
			dismissPingProgressDialog();
			// A cancelled task still leaves a usable picker, built from whatever the table holds.
			updateUi();
		}
    }
}
