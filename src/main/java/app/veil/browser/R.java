package app.veil.browser;

/** Resource IDs. */
public final class R {
  private R() {}

  public static final class color {
    private color() {}
    public static int background = 0x7f020002;
    public static int icon_background = 0x7f020005;
  }

  public static final class drawable {
    private drawable() {}
    public static int ic_background = 0x7f040000;
    public static int ic_foreground = 0x7f040007;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f080000;
  }

  public static final class style {
    private style() {}
    public static int Theme_Veil = 0x7f0a0005;
  }
}
