/*
 * Shows the offline landing screen with five buttons: connect, Facebook, Twitter, sign up and why
 * sign up. All of them share one click listener. It switches on the view id and forwards each
 * click to the matching method of the host's OnLoginSwitchListener, so the host does all the work.
 */
package fr.drasaria.android.prixing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.app.PrixingFragment;
import fr.drasaria.beamy.R;

public class LoginSwitchFragment extends PrixingFragment<LoginSwitchFragment.OnLoginSwitchListener> {
    public interface OnLoginSwitchListener {

        void onConnect();

        void onConnectWithFacebook();

        void onConnectWithTwitter();

        void onSignUp();

        void onSignUpInformation();
    }

    public static LoginSwitchFragment newInstance() {
        return new LoginSwitchFragment();
    }

    /**
     * A single listener serves every button; an id not listed in the switch is ignored.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_connect:
                    getContract().onConnect();
                    break;
                case R.id.btn_enter_with_facebook:
                    getContract().onConnectWithFacebook();
                    break;
                case R.id.btn_enter_with_twitter:
                    getContract().onConnectWithTwitter();
                    break;
                case R.id.btn_sign_up:
                    getContract().onSignUp();
                    break;
                case R.id.btn_why_sign_up:
                    getContract().onSignUpInformation();
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.login_switch_fragment, container, false);

        // The layout must contain all five ids; a missing one makes findViewById return null and
        // setOnClickListener throw.
        layout.findViewById(R.id.btn_sign_up).setOnClickListener(mOnClickListener);
        layout.findViewById(R.id.btn_connect).setOnClickListener(mOnClickListener);
        layout.findViewById(R.id.btn_enter_with_facebook).setOnClickListener(mOnClickListener);
        layout.findViewById(R.id.btn_enter_with_twitter).setOnClickListener(mOnClickListener);
        layout.findViewById(R.id.btn_why_sign_up).setOnClickListener(mOnClickListener);

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();

        ((BaseActivity) getActivity()).sendView("Profil - Offline landing");
    }
}
