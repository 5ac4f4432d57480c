package com.dalritia.MutantPhoto;

public final class R {
    public static final class drawable {
		public static final int camera_arrow_a = 2130837509;
		public static final int camera_arrow_b = 2130837510;
		public static final int camera_arrowb_a = 2130837511;
		public static final int camera_arrowb_b = 2130837512;
        public static final int camera_header=0x7f020009;
		public static final int frame_camera_a = 2130837514;
		public static final int frame_camera_b = 2130837515;
		public static final int frame_flash_a = 2130837516;
		public static final int frame_flash_b = 2130837517;
		public static final int frame_flip_a = 2130837518;
		public static final int frame_flip_b = 2130837519;
		public static final int m_b_back_a = 2130837522;
		public static final int m_b_back_b = 2130837523;
    }
    public static final class id {
        public static final int button_anterior = 2131034116;
        public static final int button_back = 2131034114;
        public static final int button_camera = 2131034119;
        public static final int button_capture = 2131034118;
        public static final int button_flash = 2131034117;
        public static final int button_next = 2131034120;
        public static final int camera_frame = 2131034115;
        public static final int camera_preview=0x7f050000;
        public static final int header_bar = 2131034113;
    }
    public static final class layout {
        public static final int camera=0x7f030000;
    }
}
