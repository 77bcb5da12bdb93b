/*
 * Renders the catch-all search row that offers a web search for the current keyword. bind stores
 * the row's item as the keyword and sets the click. On click, if the IM connection is up, the SDK
 * is asked for a web search URL and the result opens in the app web view; otherwise a
 * network-error toast is shown. unbind clears the label and the click.
 */
package com.renlelia.gzb.adapter.search;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.im.GzbConnection;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.utils.ToastUtils;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.ui.activity.AppWebViewActivity;
import com.renlelia.gzb.utils.IntentUtils;

public class WebSearchMoreHolder extends SearchViewHolder<Object> {

    private TextView searchMoreView;

    protected WebSearchMoreHolder(View itemView) {
        super(itemView);

        searchMoreView = (TextView) ViewUtils.findView(itemView, R.id.search_more);
    }

    /**
     * Field initializers run before the constructor body, so keyword is empty until the first bind
     * no matter where this line sits.
     */
    private CharSequence keyword = "";

    public static WebSearchMoreHolder create(ViewGroup parent) {
        final View view = ViewUtils.inflate(parent.getContext(), R.layout.list_item_search_more, parent, false);
        return new WebSearchMoreHolder(view);
    }

    @Override
    public void unbind(SearchResultAdapter adapter) {
        searchMoreView.setText(null);
        itemView.setOnClickListener(null);
    }

    @Override
    public void bind(Object item, int pos, final SearchResultAdapter adapter) {
        searchMoreView.setText(R.string.search_more_result2);
        try {
            // An item that is not a CharSequence throws ClassCastException here and leaves the
            // keyword empty, so the search still runs with an empty string.
            keyword = (CharSequence) item;
        } catch (Exception e) {
            keyword = "";
            e.printStackTrace();
        }

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The connection state is read at click time, not at bind time, so a row bound
                // while offline works once the connection returns.
                if (GzbIMClient.getInstance().getConnState() == GzbConnection.ConnState.CONNECTED) {
                    GzbIMClient.getInstance().simpleServiceModule()
                            .getWebSearchUrl(keyword.toString(), "ext.utils", "search", new IResult() {
                                @Override
                                public void onSuccess(Object o) {
                                    openWebUrl((String) o);
                                }

                                @Override
                                public void onError(Object o) {
                                    handleError((GzbErrorCode) o);
                                }

                                public void openWebUrl(String theUrl) {
                                    try {
                                        Context context = itemView.getContext();
                                        Bundle bundle = new Bundle();
                                        // The web view receives the URL with sharing off and the
                                        // toolbar hidden.
                                        bundle.putString("web_url", theUrl);
                                        bundle.putBoolean("with_share", false);
                                        bundle.putBoolean("is_hide_toolbar", true);
                                        context.startActivity(IntentUtils.openWebView(context,AppWebViewActivity.class,bundle));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                public void handleError(GzbErrorCode code) {

                                }
                            });
                } else {
                    ToastUtils.showToast(v.getContext(), R.string.network_wrong, Toast.LENGTH_SHORT);
                }
            }
        });
    }
}
