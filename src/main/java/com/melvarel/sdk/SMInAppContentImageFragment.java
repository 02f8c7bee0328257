package com.melvarel.sdk;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * The SMInAppContentImageFragment class is a Fragment displaying an image In-App Content.
 * <p>
 * Inherits from SMInAppContentFragment
 * </p>
 *
 * @see            SMInAppContentFragment
 */
public class SMInAppContentImageFragment extends SMInAppContentFragment implements View.OnTouchListener {

    /**
     * <p>
     * Returns a newly created SMInAppContentImageFragment
     * </p>
     * <p>
     * If params are null, or invalid the fragment is not created
     * </p>
     *
     * @param category
     * the category (must be not null)
     * @return the fragment, or null if parameters are inappropriate
     */
    public static SMInAppContentImageFragment newInstance(String category){

        SMInAppContentImageFragment result = null;

        try {
            //check category null
            if(category == null){
                SMLog.d("SM_SDK", "Argument 'category' cannot be null");
                return null;
            }
            result = new SMInAppContentImageFragment();
            // A count of 1: only the first image content of the category is shown.
            initialiseFragment(result, SMContentType.Image, category, 1);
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
            // A decoded bitmap is shown in the image view with the web view hidden; otherwise the
            // body is loaded into the web view.
            if (content.image != null) {
                ImageView imageView = view.findViewById(R.id.sm_inappcontent_image_view);
                webView.setVisibility(View.GONE);
                imageView.setImageBitmap(content.image);
                imageView.setVisibility(View.VISIBLE);
                imageView.setOnTouchListener(this);
            } else {
                webView.loadImage(content.body);
                webView.setOnTouchListener(this);
            }
            // The open event is sent each time the view is built with content.
            sendOpenEvent(content);
        }
        return view;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Acting only on ACTION_UP makes one tap trigger one action. Only the first link is used.
        if(event.getAction() == MotionEvent.ACTION_UP && hasContent()) {
            SMInAppContent content = contents.get(0);
            if (content.links != null && content.links.length > 0) {
                getButtonFactory().onButtonClick(getActivity(), content.links[0], content);
            }
        }
        //The touch is always consumed
        return true;
    }

    @Override
    void executeRefresh(View view) {
        SMWebView webView = view.findViewById(R.id.sm_inappcontent_web_view);

        if (hasContent()) {
            SMInAppContent content = contents.get(0);
            if (content != null) {
                ImageView imageView = view.findViewById(R.id.sm_inappcontent_image_view);
                // As when the view is built: a decoded bitmap goes to the image view, else the body to the web view.
                if (content.image != null) {
                    webView.setVisibility(View.GONE);
                    imageView.setImageBitmap(content.image);
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setOnTouchListener(this);
                } else {
                    imageView.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                    webView.loadImage(content.body);
                    webView.setOnTouchListener(this);
                }
                sendOpenEvent(content);
            }
        }
    }
}
