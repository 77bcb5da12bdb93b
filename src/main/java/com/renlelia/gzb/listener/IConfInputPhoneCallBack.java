/*
 * Receives the phone number once the user has entered it.
 */
package com.renlelia.gzb.listener;

public interface IConfInputPhoneCallBack {

    void onInputed(String phoneNum);
}
