/*
 * Collects an email and password for account login. The email field is prefilled with the last
 * email that logged in successfully. The keyboard action and the connect button both go through
 * validateForm. It passes the values to the host's OnLoginListener.onConnect only when both are
 * non-empty and a host is attached. The forgotten-password button defers to the host, which can
 * read the typed email back through getEmail.
 */
package fr.drasaria.android.prixing;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.app.PrixingFragment;
import fr.drasaria.android.prixing.app.UserManager;
import fr.drasaria.android.prixing.widget.Crouton;
import fr.drasaria.beamy.R;

/**
 * Fragment displayed when user enter his email and password to be connected.
 */
public class LoginFragment extends PrixingFragment<LoginFragment.OnLoginListener> {
    /**
     * Created in onCreateView; getEmail and getPassword tolerate them being null before that.
     */
    private EditText mLoginEmail;
    private EditText mLoginPassword;

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.login_fragment, container, false);

        mLoginPassword = (EditText) layout.findViewById(R.id.password);
        mLoginPassword.setTypeface(Typeface.DEFAULT);
        mLoginEmail = (EditText) layout.findViewById(R.id.email);
        mLoginEmail.requestFocus();
        // Prefills the email only when a previous successful login left a non-empty value.
        String email = UserManager.get(getActivity()).getLastSuccessfulLoggedEmail();
        if (!TextUtils.isEmpty(email)) {
            mLoginEmail.setText(email);
        }

        mLoginPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Fires for any editor action, since the action id is ignored. It returns true
                // only when the form was submitted, so on empty fields the keyboard's default
                // action still runs.
                return validateForm();
            }
        });

        layout.findViewById(R.id.btn_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateForm();
            }
        });

        layout.findViewById(R.id.btn_forgotten_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getContract().onPasswordForgotten();
            }
        });

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((BaseActivity) getActivity()).sendView("Profil - Connexion");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService may return null, in which case the keyboard is simply not requested.
        if (imm != null) {
            // Opens the keyboard on the email field, which took focus in onCreateView.
            imm.showSoftInput(mLoginEmail, 0);
        }
    }

    public String getEmail() {
        return getValue(mLoginEmail);
    }

    public String getPassword() {
        return getValue(mLoginPassword);
    }

    private boolean validateForm() {
        Editable email = mLoginEmail.getText();
        Editable pass = mLoginPassword.getText();

        // A missing host also shows the empty-fields message, so no credentials are sent without a
        // listener.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(pass) || getContract() == null) {
            // The third argument of makeText is passed as 2 here.
            Crouton.makeText(getPrixingActivity(), R.string.erreur_champs_vide, 2).show();
            return false;
        } else {
            getContract().onConnect(email.toString(), pass.toString());
        }

        return true;
    }

    /**
     * Returns the text, or null when the view is missing or empty, so callers never receive an
     * empty string.
     */
    private static String getValue(EditText view) {
        if (view != null) {
            if (!TextUtils.isEmpty(view.getText())) {
                return view.getText().toString();
            }
        } else {
            return null;
        }
        return null;
    }

    /**
     * Interface that the host of this fragment must implement.
     *
     * @see LoginFragment#getContract()
     */
    public interface OnLoginListener {
        void onPasswordForgotten();

        void onConnect(String email, String password);
    }
}
