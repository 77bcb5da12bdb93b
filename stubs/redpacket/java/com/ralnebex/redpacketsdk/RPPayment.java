/*
 * Stand-in for the payment behind the red packet SDK (the Alipay payment of a sent packet, the
 * payout of an opened one and the records its wallet shows), which can't be had. It answers
 * unpaid and holds nothing; nothing in the app makes it pay: only a test's own call to set() may
 * put another payment in place.
 */
package com.ralnebex.redpacketsdk;

import com.ralnebex.redpacketsdk.bean.RedPacketInfo;
import com.ralnebex.redpacketsdk.bean.TokenData;

import java.util.Collections;
import java.util.List;

public final class RPPayment {

    /**
     * The payment service, authorised by the red packet service credentials of the current user.
     */
    public interface Payment {
        /**
         * Pays for a packet to send.
         *
         * @return true when paid
         */
        boolean pay(TokenData token, RedPacketInfo redPacketInfo);

        /**
         * Opens a received packet; when it pays out it fills in the packet's sender
         * ({@link RedPacketInfo#fromUserId}, the app user id the sender paid with).
         *
         * @return the amount received, or null when nothing was paid out
         */
        String receive(TokenData token, RedPacketInfo redPacketInfo);

        /**
         * What the service holds for the user: the change records shown in the wallet.
         *
         * @return one line per record, empty when it holds nothing
         */
        List<String> records(TokenData token);
    }

    /**
     * The payment service in place until a test sets another: it never pays.
     */
    public static final Payment UNPAID = new Payment() {
        @Override
        public boolean pay(TokenData token, RedPacketInfo redPacketInfo) {
            return false;
        }

        @Override
        public String receive(TokenData token, RedPacketInfo redPacketInfo) {
            return null;
        }

        @Override
        public List<String> records(TokenData token) {
            return Collections.emptyList();
        }
    };

    private static volatile Payment sPayment = UNPAID;

    private RPPayment() {
    }

    /**
     * For tests only: sets the payment service; null goes back to {@link #UNPAID}.
     */
    public static void set(Payment payment) {
        sPayment = payment == null ? UNPAID : payment;
    }

    public static Payment get() {
        return sPayment;
    }
}
