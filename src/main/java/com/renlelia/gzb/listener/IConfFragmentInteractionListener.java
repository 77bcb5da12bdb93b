/*
 * Conference fragments ask their host for a member's phone number through this.
 */
package com.renlelia.gzb.listener;

public  interface IConfFragmentInteractionListener extends IOnFragmentInteractionBaseListener {
    void onSetMemberPhoneNum(IConfInputPhoneCallBack callBack);
}
