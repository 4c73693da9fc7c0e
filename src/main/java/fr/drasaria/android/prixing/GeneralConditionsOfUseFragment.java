package fr.drasaria.android.prixing;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import fr.drasaria.android.prixing.app.PrixingFragment;
import fr.drasaria.beamy.R;

public class GeneralConditionsOfUseFragment extends DialogFragment {

    private static final String GENERAL_CONDITIONS_OF_USE_URL = "https://www.vendora.example/pages/cgu?layout=mobile";

    public interface OnGeneralConditionsOfUseFragmentListener {
        void onConditionsValidated();

        void onConditionsCancelled();
    }

    private OnGeneralConditionsOfUseFragmentListener mContract;

    private Button mValidateButton, mCancelButton;

    /**
     * Stores the URL under the "url" key of the arguments Bundle, which is the key onViewCreated
     * reads back; arguments are kept when the system recreates the fragment.
     */
    public static GeneralConditionsOfUseFragment newInstance(String url) {

        GeneralConditionsOfUseFragment fragment = new GeneralConditionsOfUseFragment();

        Bundle arguments = new Bundle();
        arguments.putString("url", url);
        fragment.setArguments(arguments);

        return fragment;

    }

    @Override
    public void onAttach(Activity activity) {
        // A host that does not implement the listener fails here at once, with an
        // IllegalStateException naming both classes, rather than failing later on the first button
        // click.
        try {
            mContract = (OnGeneralConditionsOfUseFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new IllegalStateException(activity.getClass().getSimpleName() + " does not implement "
                    + getClass().getSimpleName() + "'s contract interface.", e);
        }
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The activity reference is released here so the fragment no longer points at an activity
        // it has left.
        mContract = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.general_conditions_of_use_fragment, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE removes the dialog's title bar; a theme of 0 keeps the default dialog
        // theme.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() instanceof PrixingFragment.PrixingFragmentLifecycleCallbacks) {
            ((PrixingFragment.PrixingFragmentLifecycleCallbacks) getActivity()).onViewCreated(this, view);
        }

        // Requires arguments set through newInstance; if none were set, getArguments returns null
        // and this line throws.
        String url = getArguments().getString("url");

        mValidateButton = (Button) view.findViewById(R.id.validate);
        mValidateButton.setOnClickListener(mOnClickListener);

        mCancelButton = (Button) view.findViewById(R.id.cancel);
        mCancelButton.setOnClickListener(mOnClickListener);

        WebView webView = (WebView) view.findViewById(R.id.webview);
        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                webView.loadUrl(url.replace("http://", "https://"));
                return true;
            }
        });

        // A transparent window background lets the layout's own background show in place of the
        // default dialog frame.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Compares by view identity, because one listener serves both buttons.
            if (view == mValidateButton) {
                mContract.onConditionsValidated();
            } else if (view == mCancelButton) {
                mContract.onConditionsCancelled();
            }
        }
    };

}
