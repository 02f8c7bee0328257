package com.melvarel.sdk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * The SMInAppContentHtmlFragment class is a Fragment displaying HTML In-App Content in a list.
 * <p>
 * Inherits from SMInAppContentFragment
 * </p>
 *
 * @see            SMInAppContentFragment
 */
public class SMInAppContentHtmlFragment extends SMInAppContentFragment {

    LinearLayoutManager getLinearLayoutManager(Context context) {
        // A vertical list that is not reversed.
        return new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
    }

    IACHtmlLayoutAdapter getIACHtmlLayoutAdapter(int id, ArrayList<SMInAppContent> arrayContents) {
        return new IACHtmlLayoutAdapter(id, arrayContents);
    }

    /**
     * <p>
     * Returns a newly created SMInAppContentHtmlFragment
     * </p>
     * <p>
     * If params are null, or invalid the fragment is not created
     * </p>
     *
     * @param category
     * the category (must be not null)
     * @return the fragment, or null if parameters are inappropriate
     */
    public static SMInAppContentHtmlFragment newInstance(String category){
        // -1 means no limit: every matching message in the local list is shown.
        return newInstance(category, -1);
    }

    /**
     * <p>
     * Returns a newly created SMInAppContentHtmlFragment
     * </p>
     * <p>
     * If params are null, or invalid the fragment is not created
     * </p>
     *
     * @param category
     * The category (must be not null)
     *
     * @param messageCount
     * The maximum number of messages retrieved from the local message list,
     * by default the value is "-1" which means that the fragment will display all the messages from the local list.
     *
     * @return the fragment, or null if parameters are inappropriate
     */
    public static SMInAppContentHtmlFragment newInstance(String category, int messageCount){

        SMInAppContentHtmlFragment result = null;
        try {
            //check category null
            if(category == null){
                SMLog.d("SM_SDK", "Argument 'category' cannot be null");
                return null;
            }

            //check messageCount invalid
            if(messageCount < -1 || messageCount == 0){
                SMLog.d("SM_SDK", "Argument 'count' is invalid");
                return null;
            }

            // Created before initialisation, so if initialiseFragment throws, the error is logged
            // and this fragment is still returned.
            result = new SMInAppContentHtmlFragment();
            initialiseFragment(result, SMContentType.Html, category, messageCount);
        } catch (Exception e) {
            SMLog.e("SM_SDK","An error occurred while initializing the fragment",e);
        }
        return result;
    }

    @Override
    View getInitialisedView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_sm_inappcontent_recycler_view, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.sm_inappcontent_recycler_view);
        // Creating LayoutManager
        LinearLayoutManager llm = getLinearLayoutManager(getActivity());
        // Creating adapter
        IACHtmlLayoutAdapter adapter = getIACHtmlLayoutAdapter(getId(), contents);
        // Setting adapter
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapter);
        // Tells RecyclerView that its own size does not depend on adapter content, so content
        // changes do not trigger a relayout of the list itself.
        recyclerView.setHasFixedSize(true);
        return view;
    }

    @Override
    void executeRefresh(View view) {
        RecyclerView recyclerView = view.findViewById(R.id.sm_inappcontent_recycler_view);
        // Refresh replaces the adapter with one built over the current contents rather than
        // updating the existing one.
        IACHtmlLayoutAdapter adapter = getIACHtmlLayoutAdapter(getId(), contents);
        recyclerView.setAdapter(adapter);
    }
}
