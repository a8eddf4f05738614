/*
 * Shows the privacy policy page inside a WebView: the layout is inflated, its WebView is found,
 * JavaScript is switched on, and the URL from string resources is loaded.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.brisazo.monarch.R;

public class PrivacyPolicyFragment extends BaseListFragment {
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_privacy_policy, container, false);

        webView = view.findViewById(R.id.privacyPolicy);

        // JavaScript is turned on before loadUrl so the page's scripts can run from the first
        // load.
        enableJavaScript();

        webView.loadUrl(getString(R.string.privacy_policy_url));

        return view;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void enableJavaScript() {
        webView.getSettings().setJavaScriptEnabled(true);
    }
}
