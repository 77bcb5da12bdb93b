/*
 * Actions a call screen asks its host for: switching views, opening a chat, leaving.
 */
package com.renlelia.gzb.listener;

import com.syvitec.sdk.gzbId.GzbId;

public interface ICallFragmentInteractionListener {

    void switchToInCall();

    void finishActivity();

    void openChat(GzbId otherParty);

    void backToMain();

}
