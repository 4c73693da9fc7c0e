package fr.drasaria.android.prixing;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.drasaria.android.prixing.app.PrixingFragment;
import fr.drasaria.beamy.R;

/**
 * Explains what an account brings. It is laid over the login screen, and its button tells the
 * host, which removes it.
 */
public class LoginAdvantagesFragment extends PrixingFragment<LoginAdvantagesFragment.OnLoginAdvantagesListener> {

	public interface OnLoginAdvantagesListener {
		void onSignUpAdvantagesValidated();
	}

	public static Fragment newInstance() {
		return new LoginAdvantagesFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.login_advantages_fragment, container, false);
		layout.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getContract().onSignUpAdvantagesValidated();
			}
		});
		return layout;
	}
}
