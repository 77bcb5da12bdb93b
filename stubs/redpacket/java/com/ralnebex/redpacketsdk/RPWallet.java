/*
 * Stand-in for the wallet (change) screen of the red packet SDK's payment service, which can't be
 * had: a plain dialog listing what the payment service (RPPayment) holds for the user.
 */
package com.ralnebex.redpacketsdk;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;

import com.ralnebex.redpacketsdk.bean.TokenData;
import com.ralnebex.redpacketui.R;

import java.util.List;

public final class RPWallet {

    private RPWallet() {
    }

    /**
     * Shows the user's records, asked of the payment service with the user's credentials.
     */
    public static void show(Context context, TokenData token) {
        List<String> records = RPPayment.get().records(token);
        new AlertDialog.Builder(context)
                .setTitle(R.string.my_wallet)
                .setMessage(records.isEmpty() ? context.getString(R.string.empty_list) : TextUtils.join("\n", records))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
