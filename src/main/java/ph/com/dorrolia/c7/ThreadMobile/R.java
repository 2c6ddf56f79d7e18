package ph.com.dorrolia.c7.ThreadMobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}

  public static final class bool {
    private bool() {}

    public static int migration_auth=0x7f050002;
  }

  public static final class color {
    private color() {}

    public static int cdv_splashscreen_background=0x7f060034;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_cdv_splashscreen=0x7f08007d;

    public static int screen=0x7f08008f;
  }

  public static final class layout {
    private layout() {}

    public static int biometric_activity=0x7f0c001d;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0d0000;
  }

  public static final class string {
    private string() {}

    public static int activity_name=0x7f0f001b;

    public static int app_name=0x7f0f001d;

    public static int biometric_prompt_negative_button=0x7f0f001e;

    public static int biometric_prompt_subtitle=0x7f0f001f;

    public static int biometric_prompt_title=0x7f0f0020;

    public static int label=0x7f0f0055;

    public static int launcher_name=0x7f0f0056;

    public static int message=0x7f0f0094;
  }

  public static final class style {
    private style() {}

    public static int Theme_App_SplashScreen=0x7f10010a;

    public static int TransparentTheme=0x7f10012e;
  }

  public static final class xml {
    private xml() {}

    public static int cdv_core_file_provider_paths=0x7f120000;

    public static int config=0x7f120001;

    public static int network_security_config=0x7f120003;
  }
}
