/*
 * Binds each in-app content item to a card with a title, an HTML-rendered body and up to two link
 * buttons, whose clicks are routed to ButtonFactory.onButtonClick. When there are two or more
 * links, ButtonFactory.getButtonMaxWidths is called with the parent width recorded at holder
 * creation. The buttons are stacked vertically when the widest one needs more than half of the
 * container's usable width. After binding, the adapter finds the fragment by fragmentId in the
 * hosting FragmentActivity and, if it is found, sends an open event for the content.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Adapter used for creating a custom layout from a pre-existing layout. For showing InApp content from HTML messages.
 */
class IACHtmlLayoutAdapter extends RecyclerView.Adapter<IACHtmlLayoutAdapter.IACHtmlViewHolder> {

    /**
     * Indexed by adapter position; its size is the item count.
     */
    ArrayList<SMInAppContent> contents;
    /**
     * Looked up again on every bind in the activity's support fragment manager to find the
     * fragment that records open events.
     */
    int fragmentId;
    private ButtonFactory buttonFactory;

    LayoutInflater getLayoutInflater(Context context){
        return LayoutInflater.from(context);
    }

    /**
     * Creates the factory on first use and reuses it for every later bind.
     */
    ButtonFactory getButtonFactory(){
        if(buttonFactory == null){
            buttonFactory = new ButtonFactory();
        }
        return buttonFactory;
    }

    IACHtmlViewHolder getIACHtmlViewHolder(View itemView, int width){
        return new IACHtmlViewHolder(itemView, width);
    }

    public IACHtmlLayoutAdapter(int fragmentId, ArrayList<SMInAppContent> contents) {
        this.fragmentId = fragmentId;
        this.contents = contents;
    }

    @Override
    public int getItemCount() {
        return contents.size();
    }

    @Override
    public void onBindViewHolder(final IACHtmlViewHolder holder, int position) {

        final SMInAppContent content = contents.get(position);
        // The item view's context must be a FragmentActivity, otherwise this cast throws
        // ClassCastException.
        FragmentActivity activity = (FragmentActivity) holder.itemView.getContext();
        final SMInAppContentFragment fragment = (SMInAppContentFragment) activity.getSupportFragmentManager().findFragmentById(fragmentId);

        holder.title.setText(content.title);
        // The Html.fromHtml overload with flags exists only from API 24, so older devices use the
        // single-argument form.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            holder.body.setText(Html.fromHtml(content.body));
        } else {
            holder.body.setText(Html.fromHtml(content.body, Html.FROM_HTML_MODE_LEGACY));
        }

        // A recycled holder may still show the buttons of the content it was bound to before.
        holder.firstButton.setVisibility(View.GONE);
        holder.secondButton.setVisibility(View.GONE);
        if (content.links != null) {
            final ButtonFactory buttonFactory = getButtonFactory();
            // Only links[0] and links[1] are ever shown; any further links are ignored.
            int linkCount = content.links.length;

            if (linkCount != 0) {
                // Two or more links: show the second button as well
                if (linkCount != 1) {
                    float[] widths = buttonFactory.getButtonMaxWidths(activity, R.layout.sm_iac_link, activity.getLayoutInflater(), holder.availableWidth, content.links, R.style.Melvarel_InAppContents_Html_CardLinkContainer, R.style.Melvarel_InAppContents_Html_CardLink);
                    // Example: with availableWidth 1000 and container padding 20 and no margins,
                    // the possible width is (1000 - 40) / 2 = 480. A longest button needing 500
                    // therefore switches the container to vertical.
                    holder.buttonContainer.setOrientation(widths[ButtonFactory.BUTTON_ACTUAL_MAX_WIDTH] > widths[ButtonFactory.BUTTON_POSSIBLE_MAX_WIDTH] ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
                    holder.secondButton.setVisibility(View.VISIBLE);
                    holder.secondButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // onButtonClick sends a click event unless the link id is "#",
                            // broadcasts the click, then performs the link's action.
                            buttonFactory.onButtonClick(activity, content.links[1], content);
                        }
                    });
                    holder.secondButton.setText(content.links[1].label);
                }

                holder.firstButton.setVisibility(View.VISIBLE);
                holder.firstButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        buttonFactory.onButtonClick(activity, content.links[0], content);
                    }
                });
                holder.firstButton.setText(content.links[0].label);
            }
        }
        // The fragment is null when no fragment with fragmentId exists, and then no open event is
        // sent.
        if (fragment != null) {
            fragment.sendOpenEvent(content);
        }
    }

    @Override
    public IACHtmlViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because the RecyclerView attaches the item view itself.
        View itemView = getLayoutInflater(parent.getContext()).inflate(R.layout.iac_html_card_layout, parent, false);
        // The parent width is read once per holder and never refreshed. If the parent is not yet
        // laid out it is 0, which makes the possible width zero or negative and forces a vertical
        // layout.
        return getIACHtmlViewHolder(itemView, parent.getWidth());
    }

    static class IACHtmlViewHolder extends RecyclerView.ViewHolder {
        CardView view;
        TextView title;
        TextView body;
        LinearLayout buttonContainer;
        Button firstButton;
        Button secondButton;
        //The width of the parent view, used to determine button container orientation.
        int availableWidth;

        public IACHtmlViewHolder(View itemView, int width) {
            super(itemView);
            view = (CardView) itemView;
            title = itemView.findViewById(R.id.sm_iac_html_title);
            body = itemView.findViewById(R.id.sm_iac_html_body);
            availableWidth = width;
            buttonContainer = itemView.findViewById(R.id.sm_iac_html_button_container);
            firstButton = itemView.findViewById(R.id.sm_iac_html_first_button);
            secondButton = itemView.findViewById(R.id.sm_iac_html_second_button);
        }
    }
}
