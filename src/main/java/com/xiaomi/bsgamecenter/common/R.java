package com.xiaomi.bsgamecenter.common;

public final class R {

    private R() {
    }

    public static final class layout {

        public static final int widget_rounded_toast = 2131230729;

        private layout() {
        }
    }

    public static final class anim {

        public static final int rounded_toast_in = 2130837504;

        public static final int rounded_toast_out = 2130837505;

        private anim() {
        }
    }

    public static final class drawable {

        public static final int background_rounded_toast_not_transparent = 2131034112;

        public static final int background_rounded_toast_transparent = 2131034113;

        private drawable() {
        }
    }

    public static final class color {

        public static final int black_alpha80 = 2130903042;

        public static final int gray_24 = 2130903045;

        public static final int orange = 2130903048;

        public static final int white_alpha90 = 2130903050;

        private color() {
        }
    }

    public static final class id {

        public static final int flContainer = 2131099691;

        public static final int tvMessage = 2131099723;

        private id() {
        }
    }
}
