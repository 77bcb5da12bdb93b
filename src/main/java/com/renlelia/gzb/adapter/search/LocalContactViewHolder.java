/*
 * Fills the shared search row from a phone-contact result: a default user avatar, the contact's
 * name as title and the phone number as description. When the search matched on the phone number,
 * the matched part is highlighted in red. Tapping the avatar always opens the contact's local name
 * card. Tapping the row passes the contact to the item click listener if one is set, and otherwise
 * also opens the name card.
 */
package com.renlelia.gzb.adapter.search;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.localcontact.LocalContact;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.search2.HighlightUtils;
import com.renlelia.gzb.search2.LocalContactSearchEngine.LocalContactSearchResult;
import com.renlelia.gzb.search2.core.SearchCategory;
import com.renlelia.gzb.ui.activity.LocalNameCardActivity;
import com.renlelia.gzb.utils.GzbAvatarUtils;
import com.renlelia.gzb.utils.glide.GlideImageLoader;

public class LocalContactViewHolder extends SearchViewHolder<LocalContactSearchResult> {

    private ImageView iconView;
    private TextView titleView;
    private TextView subTitleView;
    private TextView descriptionView;

    protected LocalContactViewHolder(View itemView) {
        super(itemView);
        iconView = (ImageView) ViewUtils.findViewById(itemView, android.R.id.icon);
        titleView = (TextView) ViewUtils.findViewById(itemView, android.R.id.title);
        subTitleView = (TextView) ViewUtils.findViewById(itemView, R.id.sub_title);
        descriptionView = (TextView) ViewUtils.findViewById(itemView, R.id.description_text);
    }

    public static LocalContactViewHolder create(ViewGroup parent) {
        final View itemView = ViewUtils.inflate(parent.getContext(), R.layout.list_item_search_result, parent, false);
        return new LocalContactViewHolder(itemView);
    }

    @Override
    public void unbind(SearchResultAdapter adapter) {
        GlideImageLoader.clear(iconView);
        titleView.setText(null);
        subTitleView.setText(null);
        descriptionView.setText(null);
        itemView.setOnClickListener(null);
    }

    @Override
    public void bind(LocalContactSearchResult item, int position, SearchResultAdapter adapter) {
        Context context = itemView.getContext();
        LocalContact localContact = item.getSource();

        setAvatar(context, localContact);
        bindName(context, localContact);
        bindPhoneNumber(context, item);
        setClickListeners(context, localContact);
    }


    private void setAvatar(Context context, LocalContact localContact) {
        Drawable drawable = GzbAvatarUtils.getDefaultUserCircleDrawable(context);
        // No URL is passed, so every local contact row gets the default user drawable.
        GzbAvatarUtils.setCircleAvatar(context, iconView, drawable, null);
    }


    private void bindName(Context context, LocalContact localContact) {
        titleView.setText(localContact.getName());
    }

    private void bindPhoneNumber(Context context, LocalContactSearchResult result) {
        LocalContact localContact = result.getSource();
        CharSequence phoneNum = localContact.getPhoneNum();
        // Only PHONE-category matches are highlighted; for any other category the number is shown
        // plain.
        if (result.getCategory() == SearchCategory.PHONE){
            phoneNum = HighlightUtils.highlight(phoneNum, result.getMatchedText(), Color.RED);
        }
        descriptionView.setText(phoneNum);
    }

    private void openNameCard(Context context, LocalContact localContact){
        // The name card receives the contact's name under callName. Under callNum it receives the
        // number that the local contact module looks up by the contact's jid, not the number shown
        // in the row.
        Intent intent = new Intent(context, LocalNameCardActivity.class);
        intent.putExtra("callName", localContact.getName());
        intent.putExtra("callNum", GzbIMClient.getInstance().localContactModule().getLocalContactNumByJid(
                localContact.getJid()));
        context.startActivity(intent);
    }

    private void setClickListeners(final Context context, final LocalContact localContact) {
        // This listener is replaced on each bind, so it opens the card of the contact the row
        // currently shows.
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNameCard(context, localContact);
            }
        });
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so one set after binding still takes effect.
                if (getItemClickListener() != null){
                    getItemClickListener().onItemClick(LocalContactViewHolder.this, localContact);
                } else {
                    openNameCard(context, localContact);
                }
            }
        });
    }
}
