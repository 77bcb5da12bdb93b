/*
 * Shows a list of public accounts in a RecyclerView, one row each with avatar, name, optional
 * description and an admin flag. setData posts the list swap to the main thread. There, swapData
 * installs the new list and refreshes the whole view, and the list it replaced is then emptied.
 * Each account's row id is used as its stable item id. Tapping a row's avatar opens the account's
 * card screen, and tapping elsewhere on the row opens a chat with the account.
 */
package com.renlelia.gzb.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.publicaccount.PublicAccount;
import com.renlelia.gzb.R;
import com.renlelia.gzb.ui.activity.PublicAccountUniteCardActivity;
import com.renlelia.gzb.utils.GzbAvatarUtils;
import com.renlelia.gzb.utils.operation.StartActivityUtils;
import com.renlelia.gzb.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class PublicAccountAdapter2 extends RecyclerView.Adapter {
    /**
     * Used for string lookups and for starting the chat screen from row clicks; holder inflation
     * uses the parent's context instead.
     */
    private Context context;
    /**
     * Starts empty so counting and binding work before setData. It becomes null if setData is
     * given null, which getItemCount treats as zero rows.
     */
    private List<PublicAccount> publicAccounts = new ArrayList<>();

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates PublicAccountViewHolder
        // instances.
        bindViewHolder((PublicAccountViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * The list passed in becomes the adapter's own list, so the caller should not change it
     * afterwards. The list it replaces is cleared once swapped out, so any caller still holding
     * that older list will find it empty.
     */
    public void setData(final List<PublicAccount> publicAccounts){
        Utils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                List<PublicAccount> oldData = swapData(publicAccounts);
                // Null means the same list was passed again, so nothing is discarded and the live
                // list is not cleared.
                if (oldData != null) {
                    oldData.clear();
                }
            }
        });
    }

    // Replaces the list and returns the previous one, or null if the same list was passed in.
    private List<PublicAccount> swapData(List<PublicAccount> publicAccounts){
        List<PublicAccount> oldData = null;
        if (publicAccounts != this.publicAccounts){
            oldData = this.publicAccounts;
            this.publicAccounts = publicAccounts;
            // setData runs the swap on the main looper so it can be called from any thread, and
            // the RecyclerView is told about the swap at once.
            notifyDataSetChanged();
        }
        return oldData;
    }

    public PublicAccountAdapter2(Context context) {
        this.context = context;
        // Stable ids let RecyclerView match rows to accounts across full refreshes; getItemId
        // takes them from each account's row id.
        setHasStableIds(true);
    }

    public PublicAccountViewHolder inflateViewHolder(ViewGroup parent, int type) {
        View inflateView = LayoutInflater.from(parent.getContext()).inflate(R.layout.public_account_item, null);
        return new PublicAccountViewHolder(inflateView);
    }

    @Override
    public long getItemId(int position) {
        // -1 comes back only while the list is null, because the constructor always turns stable
        // ids on.
        long id = -1;
        if (hasStableIds() && publicAccounts != null) {
            id = publicAccounts.get(position).getRowId();
        }
        return id;
    }

    @Override
    public int getItemCount() {
        return publicAccounts != null ? publicAccounts.size() : 0;
    }

    public void bindViewHolder(PublicAccountViewHolder viewHolder, int position) {
        final PublicAccount publicAccount = publicAccounts.get(position);
        String publicAccountName = publicAccount.getName();
        String iconUrl = publicAccount.getIconUrl();
        String description = publicAccount.getDescription();
        List<String> adminJids = publicAccount.getAdminJids();
        // An empty or null name falls back to the unknown-name string, so the title is never
        // blank.
        viewHolder.nameView.setText(TextUtils.isEmpty(publicAccountName) ? context.getResources().getString(R.string.unknown_name) : publicAccountName);
        // The explicit VISIBLE is needed because a recycled row may have had its description set
        // to GONE for an earlier account.
        if (!TextUtils.isEmpty(description)) {
            viewHolder.descriptionView.setText(description);
            viewHolder.descriptionView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.descriptionView.setVisibility(View.GONE);
        }
        // The flag shows only when the signed-in user's jid is among the account's admin jids; an
        // empty admin list hides it without asking the IM client.
        if (adminJids.size() == 0){
            viewHolder.adminFlagView.setVisibility(View.GONE);
        }else {
            viewHolder.adminFlagView.setVisibility(adminJids.contains(GzbIMClient.getInstance().getCurrentUserJid()) ? View.VISIBLE : View.GONE);
        }
        final Drawable defaultPublicAccountCircleDrawable = GzbAvatarUtils.getDefaultPublicAccountCircleDrawable(context);
        GzbAvatarUtils.setCircleAvatar(context, viewHolder.avatarView, defaultPublicAccountCircleDrawable, iconUrl);
        // Both listeners are replaced on every bind, so a recycled row always acts on the account
        // it currently shows.
        viewHolder.avatarView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                GzbId publicJid = publicAccount.getJid();
                PublicAccountUniteCardActivity.startActivity(v.getContext(), publicJid);
            }
        });
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StartActivityUtils.startChatActivity(publicAccount.getJid(), context);
            }
        });

    }

    public static class PublicAccountViewHolder extends RecyclerView.ViewHolder {
        public ImageView avatarView;
        public TextView nameView;
        public ImageView adminFlagView;
        public TextView descriptionView;

        public PublicAccountViewHolder(View itemView) {
            super(itemView);
            avatarView = (ImageView) itemView.findViewById(R.id.public_account_avatar);
            nameView = (TextView) itemView.findViewById(R.id.public_name_text);
            adminFlagView = (ImageView) itemView.findViewById(R.id.public_account_admin_flag);
            descriptionView = (TextView) itemView.findViewById(R.id.public_description_text);
        }
    }
}
