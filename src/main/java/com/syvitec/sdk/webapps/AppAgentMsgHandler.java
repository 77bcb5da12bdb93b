/*
 * Filters incoming XMPP stanzas for app events and applies them to the agents stored by the host
 * module. accept lets through only normal-type messages that carry the jeEvent extension in the
 * je:eim:app namespace. onReceive then chooses a handler by the extension's concrete class.
 * Create, update and delete events pass their whole agent list to the module in one call. Notice
 * and new-state events look up each stored agent, change a few of its fields and save it
 * separately. A module call that returns false is only logged.
 */
package com.syvitec.sdk.webapps;

import com.syvitec.sdk.IPacketFilter;
import com.syvitec.sdk.IPacketListener;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.smack.ext.webapp.packet.CreateAppEvent;
import com.syvitec.sdk.smack.ext.webapp.packet.DeleteAppEvent;
import com.syvitec.sdk.smack.ext.webapp.packet.UpdateAppEvent;
import com.syvitec.sdk.smack.ext.webapp.packet.UpdateNewStateEvent;
import com.syvitec.sdk.smack.ext.webapp.packet.UpdateNoticeEvent;
import com.syvitec.sdk.utils.log.Logger;

import java.util.List;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

/**
 * 用于监听 PA 消息
 */

class AppAgentMsgHandler implements IPacketFilter, IPacketListener
{
    private final static String TAG = "AppAgentMsgHandler";

    /**
     * The module that owns the stored agents; every change made here goes through it.
     */
    private final GzbAppAgentModule mHostModule;

    public AppAgentMsgHandler(GzbAppAgentModule hostModule)
    {
        mHostModule = hostModule;
    }

    /**
     * Rejects other stanza kinds, messages of other types such as chat, and normal messages
     * without the app event extension.
     */
    @Override
    public boolean accept(Stanza stanza)
    {
        if (stanza instanceof Message)
        {
            Message message = (Message) stanza;

            if (message.getType() == Message.Type.normal)
            {
                ExtensionElement ee = message.getExtension("jeEvent", "je:eim:app");
                if(ee != null) {
                    return true;
                }
            }
        }
        return false;
    }

	/**
	 * Casts the stanza to Message without a check, so it depends on accept having passed the
	 * stanza first. An extension of any class other than the five listed is ignored.
	 */
	@Override
	public void onReceive(Stanza stanza)
	{
        Message message = (Message) stanza;
		ExtensionElement ee = stanza.getExtension("jeEvent", "je:eim:app");
		if(ee != null) {
			if (ee instanceof CreateAppEvent) {
				onReceiveMessage(message, (CreateAppEvent) ee);
			} else if (ee instanceof UpdateAppEvent) {
				onReceiveMessage(message, (UpdateAppEvent) ee);
			} else if (ee instanceof DeleteAppEvent) {
				onReceiveMessage(message, (DeleteAppEvent) ee);
			} else if (ee instanceof UpdateNoticeEvent) {
				onReceiveMessage(message, (UpdateNoticeEvent) ee);
			} else if (ee instanceof UpdateNewStateEvent) {
				onReceiveMessage(message, (UpdateNewStateEvent) ee);
			}
		}
	}

    /**
     * The array is sized to the list, so toArray fills it rather than allocating a new one. If the
     * module returns false, the whole list is logged.
     */
    private void onReceiveMessage(Message message, CreateAppEvent createAppEvent)
    {
        List<AppAgent> appAgents = createAppEvent.getAppList();
        AppAgent[] appAgentArr = new AppAgent[appAgents.size()];
        if (!mHostModule.addAppAgents(appAgents.toArray(appAgentArr)))
        {
            Logger.e(TAG,"#onReceive add some AppAgents fail : " + appAgents);
        }
    }

    /**
     * Same list-to-array step as for create events, sent as one batch update.
     */
    private void onReceiveMessage(Message message, UpdateAppEvent updateAppEvent)
    {
        List<AppAgent> appAgents = updateAppEvent.getAppList();
        AppAgent[] appAgentArr = new AppAgent[appAgents.size()];
        if (!mHostModule.updateAppAgents(appAgents.toArray(appAgentArr)))
        {
            Logger.e(TAG,"#onReceive update some AppAgents fail : " + appAgents);
        }
    }

    /**
     * Same batch pattern, sent as one delete call for the whole list.
     */
    private void onReceiveMessage(Message message, DeleteAppEvent deleteAppEvent)
    {
        List<AppAgent> appAgents = deleteAppEvent.getAppList();
        AppAgent[] appAgentArr = new AppAgent[appAgents.size()];
        if (!mHostModule.deleteAppAgents(appAgents.toArray(appAgentArr)))
        {
            Logger.e(TAG,"#onReceive delete some AppAgents fail : " + appAgents);
        }
    }

    private void onReceiveMessage(Message message, UpdateNoticeEvent updateNoticeEvent)
    {
        List<UpdateNoticeEvent.AppNotice> appNoticies = updateNoticeEvent.getNotices();
        for(int i = 0 ; i < appNoticies.size() ; i++){
            UpdateNoticeEvent.AppNotice appNotice = appNoticies.get(i);
            // A notice for an app id not stored locally is skipped; the rest of the batch goes on.
            AppAgent appAgent = mHostModule.getAppAgentBy(new GzbId(appNotice.getAppId()));
            if (appAgent == null) {
                continue;
            }
            appAgent.setIsNotify(appNotice.isNotify());
            // The notice's label text is parsed as the message count; for example, "3" gives 3.
            appAgent.setMsgCount(Integer.valueOf(appNotice.getLabel()));
            // Each agent is saved on its own, so a failed save is logged and the loop moves on to
            // the next notice.
            if (!mHostModule.updateAppAgent(appAgent))
            {
                Logger.e(TAG,"#onReceive update AppAgent's AppNotice fail : " + appAgent);
            }
        }
    }

    private void onReceiveMessage(Message message, UpdateNewStateEvent updateNewStateEvent)
    {
        List<UpdateNewStateEvent.AppNewState> appNewStateList = updateNewStateEvent.getStates();
        for(int i = 0 ; i < appNewStateList.size() ; i++){
            UpdateNewStateEvent.AppNewState appNewState = appNewStateList.get(i);
            // An agent not stored locally is skipped here too. Each state is saved on its own, so
            // earlier updates stay saved if a later one fails.
            AppAgent appAgent = mHostModule.getAppAgentBy(new GzbId(appNewState.getAgentId()));
            if (appAgent == null) {
                continue;
            }
            appAgent.setIsNew(appNewState.isNew());
            if (!mHostModule.updateAppAgent(appAgent))
            {
                Logger.e(TAG,"#onReceive update AppAgent's AppNewState fail : " + appAgent);
            }
        }
    }
}
