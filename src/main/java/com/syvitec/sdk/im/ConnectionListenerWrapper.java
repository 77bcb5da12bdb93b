package com.syvitec.sdk.im;

import org.jivesoftware.smack.ConnectionListener;

/**
 * Base of the connection listeners of GzbConnection: subclasses handle connect, authenticate and
 * close. Smack's own reconnection callbacks are not used (reconnects are driven by the app's
 * reconnector, which opens a new connection), so they do nothing here.
 */
abstract class ConnectionListenerWrapper implements ConnectionListener {

    @Override
    public void reconnectionSuccessful() {
    }

    @Override
    public void reconnectingIn(int seconds) {
    }

    @Override
    public void reconnectionFailed(Exception e) {
    }
}
