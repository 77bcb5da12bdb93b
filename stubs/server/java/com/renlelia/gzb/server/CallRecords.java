/*
 * Backend replacement: a small stand-in for the product's server (XMPP + HTTPS JSON-RPC), used to
 * run and test the client locally on loopback. Not part of the app.
 */
package com.renlelia.gzb.server;

import com.renlelia.gzb.server.Xml.El;

import java.util.Arrays;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Call recording on the cti service: {@code startCallRecord} and {@code stopCallRecord} name either
 * a running conference ({@code serialNumber}; only its chairman may record it) or a call on the SBC
 * ({@code callId}; either party may). The replacement keeps which of them are being recorded (no
 * media flows, so no recording is written). A refused request gets an error whose {@code <code>}
 * the SDK maps (GzbConfModule.dealErrorCode): 4 when the user may not record it, 5 when nothing
 * runs under that name, when stopping one that is not being recorded or starting one that is.
 */
final class CallRecords {
    static final int CODE_NO_PRIVILEGE = 4;
    static final int CODE_INVALID_PARAM = 5;

    private CallRecords() {
    }

    /**
     * Answers a record request.
     *
     * @param account the requester's SIP account
     * @param target  the running conference or call the request names, or null for none
     * @param owners  the SIP accounts that may record it, separated by spaces
     * @param recording the conferences and calls being recorded (by identity), updated here
     * @param changed told the new state after each accepted request
     */
    static El answer(El iq, El req, String account, Object target, String owners, Set<Object> recording,
            Consumer<Boolean> changed) {
        boolean start = req.name.equals("startCallRecord");
        if (target == null) {
            return error(iq, "item-not-found", CODE_INVALID_PARAM);
        }
        if (account.isEmpty() || !Arrays.asList(owners.split(" ")).contains(account)) {
            return error(iq, "not-allowed", CODE_NO_PRIVILEGE);
        }
        synchronized (recording) {
            if (recording.contains(target) == start) {
                return error(iq, "unexpected-request", CODE_INVALID_PARAM);
            }
            if (start) {
                recording.add(target);
            } else {
                recording.remove(target);
            }
        }
        changed.accept(start);
        return XmppServer.extensionResult(iq, Conferences.NS_CTI, El.of(req.name));
    }

    /** A cti error with the conference error code the SDK reads from {@code <code>}. */
    private static El error(El iq, String condition, int code) {
        El e = XmppServer.error(iq, "cancel", condition);
        e.child("error").add(El.of("code").t(code));
        return e;
    }
}
