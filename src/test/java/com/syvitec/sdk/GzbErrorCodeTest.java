package com.syvitec.sdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** JSON-RPC error codes the client does not know still give an error the UI can show. */
public class GzbErrorCodeTest {

    @Test
    public void unknownCodeFallsBackToRequestFailed() {
        assertEquals(GzbErrorCode.ERROR_REQUEST_FAILED, GzbErrorCode.fromInt(4242));
    }
}
