package com.bradero.ghsdk;

public final class R
{
    private R() { }

    public static final class attr
    {
        private attr() { }

        public static int fullscreenBackgroundColor = 0x7f030094;
        public static int fullscreenTextColor = 0x7f030095;
    }

    public static final class color
    {
        private color() { }

        public static int black_overlay = 0x7f050036;
        public static int light_blue_600 = 0x7f050074;
        public static int light_blue_900 = 0x7f050075;
        public static int light_blue_A200 = 0x7f050076;
        public static int light_blue_A400 = 0x7f050077;
    }

    public static final class drawable
    {
        private drawable() { }

        public static int ghsdk_abc_ic_clear_mtrl_alpha = 0x7f0700a8;
    }

    public static final class mipmap
    {
        private mipmap() { }

        public static int ic_launcher = 0x7f0d0002;
    }

    public static final class style
    {
        private style() { }

        public static int AppFullScreenTheme = 0x7f100005;
        public static int BackgroundTitle = 0x7f100006;
        public static int GDPR_Alert_Opt_IN = 0x7f1000a4;
        public static int ThemeOverlay_BradeRoSDK_FullscreenContainer = 0x7f10011d;
        public static int Title = 0x7f10011e;
        public static int Widget_Theme_BradeRoSDK_ButtonBar_Fullscreen = 0x7f10016c;
    }

    public static final class string
    {
        private string() { }

        public static int agree = 0x7f0f0021;
        public static int agree_opt_out = 0x7f0f0022;
        public static int disagree = 0x7f0f004d;
        public static int disagree_cancel = 0x7f0f004e;
        public static int disagree_optIn = 0x7f0f004f;
        public static int dummy_button = 0x7f0f0050;
        public static int dummy_content = 0x7f0f0051;
        public static int gdpr_consent_message = 0x7f0f0058;
        public static int gdpr_consent_title = 0x7f0f0059;
        public static int gdpr_optout_message = 0x7f0f005a;
        public static int gdpr_optout_title = 0x7f0f005b;
        public static int gdpr_prefs = 0x7f0f005c;
    }

    public static final class styleable
    {
        private styleable() { }

        public static int FullscreenAttrs_fullscreenBackgroundColor = 0;
        public static int FullscreenAttrs_fullscreenTextColor = 1;

        public static int[] FullscreenAttrs =
        {
            0x7f030094, 0x7f030095
        };
    }
}
