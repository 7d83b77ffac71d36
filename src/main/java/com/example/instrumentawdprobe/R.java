package com.example.instrumentawdprobe;

public final class R {
    private R() { }

    public static final class drawable {
        public static int ic_launcher = 2131034146;
        public static int ra_nav_boardferry = 2131034167;
        public static int ra_nav_exit_left = 2131034168;
        public static int ra_nav_exit_right = 2131034169;
        public static int ra_nav_finish = 2131034170;
        public static int ra_nav_forward = 2131034171;
        public static int ra_nav_hard_turn_left = 2131034172;
        public static int ra_nav_hard_turn_right = 2131034173;
        public static int ra_nav_in_circular_movement = 2131034174;
        public static int ra_nav_out_circular_movement = 2131034175;
        public static int ra_nav_take_left = 2131034176;
        public static int ra_nav_take_right = 2131034177;
        public static int ra_nav_turn_back_left = 2131034178;
        public static int ra_nav_turn_back_right = 2131034179;
        public static int ra_nav_turn_left = 2131034180;
        public static int ra_nav_turn_right = 2131034181;
        public static int ra_nav_via = 2131034182;
        public static int suv_perspective = 2131034189;

        private drawable() { }
    }
}
