package com.renlelia.gzb.keystore;

public final class R {
    public static final class string {
        public static final int lib_name = 2131231868;
    }
}
