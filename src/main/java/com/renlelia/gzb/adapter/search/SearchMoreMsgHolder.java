/*
 * Builds the last row of a contact search, which offers to continue the same keyword in message
 * search. bind writes a fixed search label followed by the quoted keyword in green, sets a fixed
 * icon and description, and installs a click that opens the global search screen on its message
 * tab. unbind clears those texts and the click.
 */
package com.renlelia.gzb.adapter.search;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.ui.activity.GlobalSearchActivity;
import com.renlelia.gzb.ui.fragment.search.SearchContactFragment;
import com.renlelia.gzb.utils.glide.GlideImageLoader;

/**
 * msg搜索出口
 */
public class SearchMoreMsgHolder extends SearchViewHolder<SearchContactFragment.SearchMoreMsg> {

    private ImageView iconView;
    private TextView titleView;
    private View subTitleView;
    private TextView descriptionView;

    protected SearchMoreMsgHolder(View itemView) {
        super(itemView);
        iconView = (ImageView) ViewUtils.findView(itemView, android.R.id.icon);
        titleView = (TextView) ViewUtils.findView(itemView, android.R.id.title);
        subTitleView = ViewUtils.findView(itemView, R.id.sub_title);
        descriptionView = (TextView) ViewUtils.findView(itemView, R.id.description_text);
    }

    public static SearchMoreMsgHolder create(ViewGroup parent) {
        final View view = ViewUtils.inflate(parent.getContext(), R.layout.list_item_search_more_message, parent, false);
        return new SearchMoreMsgHolder(view);
    }

    @Override
    public void unbind(SearchResultAdapter adapter) {
        GlideImageLoader.clear(iconView);
        titleView.setText(null);
        descriptionView.setText(null);
        itemView.setOnClickListener(null);
    }

    @Override
    public void bind(final SearchContactFragment.SearchMoreMsg item, int pos, final SearchResultAdapter adapter) {
        Context context = itemView.getContext();
        // setText resets the title first, so the append below never stacks keywords from earlier
        // binds of a reused row.
        titleView.setText(R.string.search);

        CharSequence keyWord = "'" + item.getKeyWord() + "'";

        Spannable mSpannable = new SpannableStringBuilder(keyWord);
        ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#66CC99"));
        // The span covers the quotes too: for the keyword abc the text is 'abc', length 5, colored
        // from 0 to 5. Exclusive-exclusive keeps text added later at either end uncolored.
        mSpannable.setSpan(span, 0, keyWord.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        titleView.append(mSpannable);

        //绑定点击事件
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context ctx = itemView.getContext();
                // Starting the search screen needs an Activity context, so a row hosted in any
                // other context does nothing on click.
                if(ctx instanceof Activity) {
                    GlobalSearchActivity.startActivity((Activity) ctx, GlobalSearchActivity.TAG_SEARCH_MESSAGE, item.getKeyWord());
                }
            }
        });
        iconView.setImageResource(R.drawable.icon_mainsearch_more);
        descriptionView.setText(R.string.search_more_msg);
    }
}
