package com.syvitec.sdk.voip;

/**
 *  Enum for call hold state
 */
public enum HoldState {
    /**
     * normal means not held. The wait_to_ values mark a requested hold or unhold that is still
     * pending.
     */
    normal,

    wait_to_hold,
    holding,
    hold,
    wait_to_unhold
}
