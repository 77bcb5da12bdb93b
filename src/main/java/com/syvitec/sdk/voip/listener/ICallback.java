/*
 * Base callback type that requires each implementation to report a class name.
 */
package com.syvitec.sdk.voip.listener;

public interface ICallback {

    public String getClassName();
}
