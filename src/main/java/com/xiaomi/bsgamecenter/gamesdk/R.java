package com.xiaomi.bsgamecenter.gamesdk;

public final class R {

    private R() {
    }

    public static final class string {

        public static final int library_message_back_tip = 2131361807;

        public static final int low_battery_message = 2131361808;

        private string() {
        }
    }
}
