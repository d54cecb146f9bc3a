package com.evnemex.mind;

public final class R {
    public static final class mipmap {
        public static final int ic_launcher = 0x7f010000;
    }
    public static final class xml {
        public static final int backup_rules = 0x7f020000;
    }
}
