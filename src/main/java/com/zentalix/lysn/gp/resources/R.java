package com.zentalix.lysn.gp.resources;

public final class R {
    public static final class string {
        public static final int facebook_app_id = 0x7f0e00ad;
        public static final int fb_login_protocol_scheme = 0x7f0e00b1;

        private string() {}
    }
    private R() {}
}
