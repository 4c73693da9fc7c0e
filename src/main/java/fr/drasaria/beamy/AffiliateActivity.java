/*
 * Shows the user's affiliate code as a QR image: getAffiliateCode builds a link from the user id,
 * and the image loader fetches a 300 by 300 QR code from the Google Chart API with that link as
 * its data.
 */
package fr.drasaria.beamy;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import fr.drasaria.beamy.base.BaseActivity;
import fr.drasaria.beamy.widget.TitleBar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class AffiliateActivity extends BaseActivity {

	public static final String TAG = "AffiliateActivity";
	public static final boolean DEBUG = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.affiliate_activity);

		mTitleBar = new TitleBar(this);
		mTitleBar.setInfoText(getString(R.string.mission_parrainage));
		mTitleBar.showButton2(R.drawable.ic_title_close,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		String affiliateCode = getAffiliateCode();
		mBeamy.getImageLoader().load((ImageView) findViewById(R.id.image),
				(ProgressBar) findViewById(R.id.progress),
				"http://chart.apis.google.com/chart?cht=qr&chs=300x300&chl=" + affiliateCode);
	}

	private String getAffiliateCode() {
		int id = mBeamy.getUser_2().getIdUser();
		String code = null;

		try {
			JSONObject json = new JSONObject();
			json.put("link", "affiliate");
			json.put("id", id);
			// Example: id 42 gives JSON {"link":"affiliate","id":42} behind the scheme prefix, and
			// URL encoding turns characters such as colon, brace and quote into percent escapes so
			// the link fits the chl parameter; on either exception code stays null.
			code = URLEncoder.encode("prixing://" + json.toString(), "UTF-8");
		} catch (JSONException e) {
		} catch (UnsupportedEncodingException e) {
		}

		return code;
	}
}
