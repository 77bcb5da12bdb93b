/*
 * Lists public accounts in a RecyclerView under a single title row. An ItemProvider turns
 * positions into rows: position 0 is the title and every later position is an account, so the
 * adapter's row types, bound items and item count all come from it. onCreateViewHolder,
 * onBindViewHolder and onViewRecycled forward to public methods that subclasses can override, and
 * BaseViewHolder.create maps each row type to its holder. Account rows open the account's card
 * when tapped, and setAccounts swaps the list on the main thread before refreshing.
 */
package com.renlelia.gzb.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvitec.sdk.publicaccount.PublicAccount;
import com.renlelia.gzb.R;
import com.renlelia.gzb.ui.activity.PublicAccountUniteCardActivity;
import com.renlelia.gzb.utils.GzbAvatarUtils;

import java.util.ArrayList;
import java.util.List;

public class PublicAccountAdapter<T extends PublicAccount> extends RecyclerView.Adapter {

    private ItemProvider itemProvider;

    private Context context;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    /**
     * The cast holds because every holder this adapter receives comes from createItemViewHolder,
     * whose return type is BaseViewHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((BaseViewHolder) holder, position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleViewHolder((BaseViewHolder) holder);
    }

    public PublicAccountAdapter(Context context, ItemProvider itemProvider) {
        this.context = context;
        // A null provider is replaced with a default ItemProvider, so the provider field is set
        // once construction finishes.
        if (itemProvider != null) {
            this.itemProvider = itemProvider;
        } else {
            this.itemProvider = new ItemProvider(context);
        }
    }

    public BaseViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return BaseViewHolder.create(parent, viewType);
    }

    /**
     * The provider builds a fresh ListItem on each bind, so no row data is kept between binds.
     */
    public void bindViewHolder(BaseViewHolder holder, int position) {
        holder.bind(itemProvider.getItem(position), position);
    }

    @Override
    public int getItemCount() {
        return itemProvider != null ? itemProvider.getCount() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return itemProvider != null ? itemProvider.getItemType(position) : super.getItemViewType(position);
    }

    /**
     * Calls the base recycle hook first, then the holder's own recycle, which both holders here
     * leave empty.
     */
    public void recycleViewHolder(BaseViewHolder holder) {
        super.onViewRecycled(holder);
        holder.recycle();
    }

    /**
     * The list goes to the provider even when it is null, and a refresh is always posted along
     * with it. Posting to the main looper lets this be called from any thread.
     */
    public void setAccounts(final List<PublicAccount> accounts) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                itemProvider.setAccounts(accounts);
                notifyDataSetChanged();
            }
        });
    }

    public static class ItemProvider {
        private Context context;

        /**
         * Starts empty so the count is 0 before any setAccounts call; setAccounts stores the
         * caller's list itself, not a copy.
         */
        private List<PublicAccount> accounts = new ArrayList<>();

        public ItemProvider(Context context) {
            this.context = context;
        }

        public void setAccounts(List<PublicAccount> accounts) {
            this.accounts = accounts;
        }

        public int getCount() {
            // Adds one extra row for the title, but only when there is at least one account: 3
            // accounts give 4 rows, while an empty or null list gives 0 rows and no title.
            return (accounts != null && !accounts.isEmpty()) ? (accounts.size() + 1) : 0;
        }

        /**
         * Fills only the field its row type needs: the title row gets the recommend-attention
         * string, and account rows get the account at position - 1, so position 2 reads
         * accounts.get(1).
         */
        public ListItem getItem(int position) {
            ListItem item = new ListItem();
            switch (getItemType(position)) {
                case 1:
                    item.title = context.getString(R.string.recommend_attention);
                    break;
                case 2:
                    item.account = accounts.get(position-1);
                    break;
            }
            return item;
        }

        // position 0 is the title row, the rest are accounts
        public int getItemType(int position) {
            return position == 0 ? 1 : 2;
        }
    }

    /**
     * Carries one row's data; title is set only for the title row and account only for account
     * rows.
     */
    private static class ListItem {
        private String title;
        private PublicAccount account;
    }

    public static abstract class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View itemView) {
            super(itemView);
        }


        public abstract void bind(ListItem item, int position);

        public abstract void recycle();


        /**
         * Row types 1 and 2 are the only ones ItemProvider.getItemType produces; any other value,
         * such as one from a provider subclass, throws IllegalArgumentException.
         */
        public static BaseViewHolder create(ViewGroup parent, int viewType) {
            BaseViewHolder viewHolder = null;
            switch (viewType) {
                case 1:
                    viewHolder = AddAccountViewHolder.create(parent);
                    break;
                case 2:
                    viewHolder = PublicAccountViewHolder.create(parent);
                    break;
                default:
                    throw new IllegalArgumentException("unknown viewType = " + viewType);
            }
            return viewHolder;
        }
    }

    public static class AddAccountViewHolder extends BaseViewHolder {
        private Context context;
        private TextView titleView;

        public AddAccountViewHolder(View itemView) {
            super(itemView);
            this.context = itemView.getContext();
            this.titleView = (TextView) itemView.findViewById(R.id.add_account_text);
        }

        public static AddAccountViewHolder create(ViewGroup parent) {
            // Inflating against the parent without attaching lets the layout's root size
            // attributes apply inside the RecyclerView.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.add_account_text_item, parent, false);
            return new AddAccountViewHolder(view);
        }

        @Override
        public void bind(ListItem item, int position) {
            String title = item.title;
            // Falls back to the unknown-name string when the title is null or empty.
            if (TextUtils.isEmpty(title)) {
                this.titleView.setText(context.getResources().getString(R.string.unknown_name));
            } else {
                this.titleView.setText(title);
            }
        }

        @Override
        public void recycle() {

        }
    }

    private static class PublicAccountViewHolder extends BaseViewHolder {

        public ImageView avatarView;
        public TextView nameView;
        public TextView descriptionView;

        private Context context;

        public static PublicAccountViewHolder create(ViewGroup parent) {
            View view = View.inflate(parent.getContext(), R.layout.add_public_account_item, null);
            return new PublicAccountViewHolder(view);
        }

        public PublicAccountViewHolder(View itemView) {
            super(itemView);
            this.context = itemView.getContext();
            this.avatarView = (ImageView) itemView.findViewById(R.id.public_account_avatar);
            this.nameView = (TextView) itemView.findViewById(R.id.public_name_text);
            this.descriptionView = (TextView) itemView.findViewById(R.id.public_description_text);
        }

        @Override
        public void bind(final ListItem item, int position) {
            // Reads the account without a null check, relying on the provider filling account for
            // every type 2 position.
            String name = item.account.getName();
            String avatarUrl = item.account.getIconUrl();
            String description = item.account.getDescription();

            name = TextUtils.isEmpty(name) ? context.getResources().getString(R.string.unknown_name) : name;
            this.nameView.setText(name);

            // Hides the description view rather than blanking it when there is no description, so
            // the row closes up; holders are reused, so it is made visible again whenever a later
            // account has one.
            if (!TextUtils.isEmpty(description)) {
                this.descriptionView.setText(description);
                this.descriptionView.setVisibility(View.VISIBLE);
            } else {
                this.descriptionView.setVisibility(View.GONE);
            }

            Drawable drawable = GzbAvatarUtils.getDefaultPublicAccountCircleDrawable(context);
            GzbAvatarUtils.setCircleAvatar(context, this.avatarView, drawable, avatarUrl);

            // Each bind replaces the previous listener with one that captures the item just bound,
            // so a recycled row opens the card of the account it now shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PublicAccountUniteCardActivity.startActivity(view.getContext(), item.account);
                }
            });
        }

        @Override
        public void recycle() {

        }
    }
}
