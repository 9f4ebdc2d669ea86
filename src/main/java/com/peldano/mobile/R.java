package com.peldano.mobile;

public final class R {
  private R() {}

  public static final class string {
    public static int app_name = 2131230721;
    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131296256;
    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 2131427328;
    public static int file_paths = 2131427329;

    private xml() {}
  }

  public static final class drawable {
    public static int xiyuan_icon = 2130968595;

    private drawable() {}
  }
}
