package com.dm.zbar.android.scanner;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 0x7f0200bc;
        public static final int qr_overlay = 0x7f020118;
    }
    public static final class id {
        public static final int cameraPreview = 0x7f0c0086;
        public static final int my_own_image_view = 0x7f0c0087;
    }
    public static final class layout {
        public static final int camera_overlay = 0x7f03001a;
    }
    public static final class string {
        public static final int app_name = 0x7f06003f;
    }
}
