package cn.eldevan.remote;

public final class R {
  public static final class color {
    public static int icon_background = 2130771968;
    private color() {}
  }

  public static final class drawable {
    public static int app_icon_art = 2130837504;
    public static int ic_family = 2130837505;
    public static int icon_foreground = 2130837506;
    public static int icon_monochrome = 2130837507;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2130903040;
    private mipmap() {}
  }

  public static final class string {
    public static int accessibility_description = 2130968576;
    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131034112;
    private style() {}
  }

  public static final class xml {
    public static int accessibility_service = 2131099648;
    private xml() {}
  }

  private R() {}
}
