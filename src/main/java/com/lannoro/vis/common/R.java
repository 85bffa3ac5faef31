package com.lannoro.vis.common;

/**
 * Resource ids referenced by this library.
 */
public final class R {
    public static final class mipmap {
        public static final int ic_launcher_libraries = 0x7f030001;
        public static final int ic_launcher_round_libraries = 0x7f030002;
    }

    public static final class string {
        public static final int app_name = 0x7f060021;
    }
}
