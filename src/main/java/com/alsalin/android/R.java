package com.alsalin.android;

public final class R {

    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int collection_support = 2131099648;
        public static int ic_launcher_foreground = 2131099736;
        public static int ic_xxw_media = 2131099737;
        public static int source_deezer = 2131099827;
        public static int source_qobuz = 2131099828;
        public static int source_soundcloud = 2131099829;
        public static int source_youtube_music = 2131099830;
        public static int telegram_logo = 2131099831;
    }

    public static final class font {
        private font() {}
        public static int ysmusic_headline_bold = 2131165185;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2130968587;
    }

    public static final class xml {
        private xml() {}
        public static int automotive_app_desc = 2131755008;
        public static int backup_rules = 2131755009;
        public static int data_extraction_rules = 2131755010;
        public static int update_paths = 2131755011;
    }

    public static final class style {
        private style() {}
        public static int Theme_Alsalin = 2131623982;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131558401;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131427328;
        public static int ic_launcher_foreground = 2131427329;
        public static int ic_launcher_round = 2131427330;
    }
}
