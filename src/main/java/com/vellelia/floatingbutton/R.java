package com.vellelia.floatingbutton;

public final class R
{
    private R() {}

    public static final class id{
        public static final int FL_button = 2131034112;
        public static final int IV_buttonImage = 2131034113;
        public static final int RL_button = 2131034114;
        public static final int textView = 2131034200;
        private id() {}
    }

    public static final class layout{
        public static final int float_ui = 2131165187;
        private layout() {}
    }
}
