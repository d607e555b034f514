/*
 * Shows a server page in a WebView and lets that page open the attendance screen. The page URL
 * comes from the fragment arguments. JavaScript is on and this fragment is exposed to page scripts
 * as Android, so a page calling Android.absen(id) makes the host MainActivity open attendance for
 * that meeting. The host routes Back through myOnKeyDown so it steps back in page history first.
 */
package android.mobile.ais.ecampus.action;

import android.mobile.ais.ecampus.MainActivity;
import android.mobile.ais.umj.R;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ELearning extends Fragment {
    private static final String ARG_NAME = "name";
    private static final String ARG_URL = "url";

    WebView webView;

    public static ELearning newInstance(String name, String url) {
        ELearning fragment = new ELearning();
        Bundle args = new Bundle();
        args.putString(ARG_NAME, name);
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_elearning, container, false);
        webView = (WebView) view.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps followed links inside this WebView instead of opening a
        // browser app.
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(this, "Android");
        webView.loadUrl(getArguments().getString(ARG_URL));
        return view;
    }

    @JavascriptInterface
    public void absen(String pertemuan) {
        ((MainActivity) getActivity()).openAbsenActivity(pertemuan);
    }

    /**
     * Needs onCreateView to have run; a false result tells the caller to handle Back itself.
     */
    public boolean myOnKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
