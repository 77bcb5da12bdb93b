package com.renlelia.gzb.publicaccount;

import static com.renlelia.gzb.chat.ChatTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.renlelia.gzb.chat.ChatTestCase;
import com.renlelia.gzb.presenter.PublicAccountListPresenter;
import com.renlelia.gzb.presenter.PublicAccountPresenter;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.publicaccount.PublicAccount;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Public accounts against the backend replacement, logged in as alice: the list that
 * PublicAccountActivity shows (PublicAccountListPresenter), the search AddSubPublicAccountActivity
 * runs (PublicAccountPresenter), and subscribe / unsubscribe as PublicAccountUniteCardActivity calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicAccountJobsTest extends ChatTestCase {

    private static final String TENEMENT = "100001";

    /** Receives the presenters' events as the activities do. */
    public static class Events {
        volatile List<String> listed;
        volatile List<String> found;
        volatile List<String> subscriptions;

        @Subscribe
        public void onList(PublicAccountListPresenter.PublicAccountsEvent e) {
            listed = names(e.accounts);
        }

        @Subscribe
        public void onSearch(PublicAccountPresenter.SearchResultEvent e) {
            found = names(e.accounts);
        }

        @Subscribe
        public void onSubscriptions(PublicAccountPresenter.AccountListEvent e) {
            subscriptions = names(e.accounts);
        }

        private static List<String> names(List<PublicAccount> accounts) {
            List<String> l = new ArrayList<>();
            for (PublicAccount a : accounts) {
                l.add(a.getName());
            }
            return l;
        }
    }

    @Test
    public void listSearchSubscribeAndUnsubscribe() {
        env.login("alice", "Alice@123");
        Events events = new Events();
        EventBus.getDefault().register(events);
        PublicAccountListPresenter list = new PublicAccountListPresenter(env.app, TENEMENT);
        list.startObserving(null);
        await("the subscribed account listed", () -> events.listed != null
                && events.listed.contains("Customer Service"));
        assertFalse(events.listed.contains("Weekly News"));

        PublicAccountPresenter search = new PublicAccountPresenter(env.app, "unSubscribe");
        search.registerSubscriber(events);
        search.onActivityAttached(null);
        search.startSearch();
        await("search result", () -> events.found != null);
        assertEquals("[Weekly News]", events.found.toString());

        String jid = "weeklynews@jepublic." + env.server.domain();
        // a subscription account is listed with the user's subscriptions (reloadAccounts), not with the tenement's accounts
        call(cb -> GzbIMClient.getInstance().publicAccountModule().subscribePublicAccount(jid, cb));
        await("subscribed account listed", () -> subscriptions(search, events).contains("Weekly News"));

        call(cb -> GzbIMClient.getInstance().publicAccountModule().unSubscribePublicAccount(jid, cb));
        await("unsubscribed account gone", () -> !subscriptions(search, events).contains("Weekly News"));
        assertEquals("[Customer Service]", events.listed.toString());

        list.stopObserving(null);
        search.onActivityDetached(null);
        EventBus.getDefault().unregister(events);
    }

    /** The subscriptions list as the presenter loads it (reloadAccounts). */
    private static List<String> subscriptions(PublicAccountPresenter presenter, Events events) {
        events.subscriptions = null;
        presenter.reloadAccounts();
        await("subscriptions loaded", () -> events.subscriptions != null);
        return events.subscriptions;
    }

    private interface Call {
        void run(IResult<Void, GzbErrorCode> cb);
    }

    private static void call(Call c) {
        AtomicReference<Object> out = new AtomicReference<>();
        c.run(new IResult<Void, GzbErrorCode>() {
            @Override
            public void onSuccess(Void v) {
                out.set("ok");
            }

            @Override
            public void onError(GzbErrorCode e) {
                out.set(e);
            }
        });
        await("reply", () -> out.get() != null);
        assertEquals("ok", out.get());
    }
}
