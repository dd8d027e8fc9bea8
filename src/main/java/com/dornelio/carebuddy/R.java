package com.dornelio.carebuddy;

public final class R {

  private R() {}

  // 布局
  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0c001c;
  }

  // 颜色
  public static final class color {
    private color() {}

    public static int cb_splash_bg = 0x7f06002c;
    public static int colorAccent = 0x7f06002d;
    public static int colorPrimary = 0x7f06002e;
    public static int colorPrimaryDark = 0x7f06002f;
    public static int ic_launcher_background = 0x7f06003a;
  }

  // 图片
  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f080062;
    public static int ic_launcher_foreground = 0x7f080063;
    public static int launch_window_bg = 0x7f080066;
    public static int splash = 0x7f080074;
    public static int splash_mark = 0x7f080075;
  }

  // 图标
  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_backdrop = 0x7f0d0001;
    public static int ic_launcher_foreground = 0x7f0d0002;
    public static int ic_launcher_round = 0x7f0d0003;
    public static int ic_shortcut_ledger = 0x7f0d0004;
    public static int ic_shortcut_notes = 0x7f0d0005;
    public static int ic_shortcut_quicknote = 0x7f0d0006;
    public static int ic_shortcut_todo = 0x7f0d0007;
  }

  // 字符串
  public static final class string {
    private string() {}

    public static int app_name = 0x7f0e001c;
    public static int custom_url_scheme = 0x7f0e0025;
    public static int package_name = 0x7f0e0032;
    public static int shortcut_ledger_long = 0x7f0e0034;
    public static int shortcut_ledger_short = 0x7f0e0035;
    public static int shortcut_notes_long = 0x7f0e0036;
    public static int shortcut_notes_short = 0x7f0e0037;
    public static int shortcut_quicknote_long = 0x7f0e0038;
    public static int shortcut_quicknote_short = 0x7f0e0039;
    public static int shortcut_todo_long = 0x7f0e003a;
    public static int shortcut_todo_short = 0x7f0e003b;
    public static int title_activity_main = 0x7f0e003d;
    public static int update_cancel = 0x7f0e003e;
    public static int update_default_notes = 0x7f0e003f;
    public static int update_download_failed = 0x7f0e0040;
    public static int update_downloading = 0x7f0e0041;
    public static int update_install_failed = 0x7f0e0042;
    public static int update_install_permission_denied = 0x7f0e0043;
    public static int update_later = 0x7f0e0044;
    public static int update_now = 0x7f0e0045;
    public static int update_progress_title = 0x7f0e0046;
    public static int update_title = 0x7f0e0047;
    public static int update_url_missing = 0x7f0e0048;
  }

  // 样式
  public static final class style {
    private style() {}

    public static int AppTheme       = 0x7f0f0005;
    public static int AppTheme_NoActionBar = 0x7f0f0006;
    public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;
  }

  // XML
  public static final class xml {
    private xml() {}

    public static int config = 0x7f110000;
    public static int file_paths = 0x7f110001;
    public static int shortcuts = 0x7f110003;
  }

}
