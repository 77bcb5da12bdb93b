package com.syvitec.sdk.voip;

/**
 * PJSIP role
 */

public enum PJSIP_ROLE {
    /** Call uses UAC role */
    PJSIP_ROLE_UAC,

    /** Call uses UAS role */
    PJSIP_ROLE_UAS,

    /* Use shorter naming convention in pjsua */
    PJSIP_UAC_ROLE,     /**< UAC role */
    /**
     * Each role appears twice, under the long name and the short pjsua name, so ordinals 0 and 2
     * mean UAC and ordinals 1 and 3 mean UAS.
     */
    PJSIP_UAS_ROLE      /**< UAS role */
}
