package com.melvarel.sdk;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * The SMInAppContentUrlFragment class is a Fragment displaying a URL In-App Content.
 * <p>
 * Inherits from SMInAppContentFragment
 * </p>
 *
 * @see            SMInAppContentFragment
 */
public class SMInAppContentUrlFragment extends SMInAppContentFragment{

    WebChromeClient getWebChromeClient() {
        return new WebChromeClient();
    }

    /**
     * <p>
     * Returns a newly created SMInAppContentUrlFragment
     * </p>
     *
     * @param category
     * The category (must be not null)
     *
     * @return The fragment, or null if {@code category} is {@code null}.
     */
    public static SMInAppContentUrlFragment newInstance(final String category){

        SMInAppContentUrlFragment result = null;
        try {
            //check category null
            if(category == null){
                SMLog.d("SM_SDK", "Argument 'category' cannot be null");
                return null;
            }
            result = new SMInAppContentUrlFragment();
            // A count of 1: only the first URL content of the category is shown.
            initialiseFragment(result, SMContentType.Url, category, 1);
        } catch (Exception e) {
            SMLog.e("SM_SDK","An error occurred while initializing the fragment",e);
        }
        return result;
    }

    @Override
    View getInitialisedView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_sm_inappcontent_web_view, container, false);
        if (hasContent()) {
            SMInAppContent content = contents.get(0);
            SMWebView webView = view.findViewById(R.id.sm_inappcontent_web_view);
            // The chrome client and JavaScript are set before loadUrl so the page loads with them.
            webView.setWebChromeClient(getWebChromeClient());
            webView.getSettings().setJavaScriptEnabled(true);
            // For URL content, the body holds the address to load.
            webView.loadUrl(content.body);
            sendOpenEvent(content);
        }
        return view;
    }

    @Override
    void executeRefresh(View view) {
        SMWebView webView = view.findViewById(R.id.sm_inappcontent_web_view);
        if (hasContent()) {
            SMInAppContent content = contents.get(0);
            // Reuses the client and JavaScript settings applied when the view was created.
            webView.loadUrl(content.body);
            sendOpenEvent(content);
        }
    }
}
