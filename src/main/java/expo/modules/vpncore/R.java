package expo.modules.vpncore;

public final class R {
  private R() {
  }

  public static final class drawable {
    private drawable() {
    }

    public static int ic_menu = 2131165365;
  }

  public static final class string {
    private string() {
    }

    public static int app_name = 2131755039;
  }

  public static final class xml {
    private xml() {
    }

    public static int vpn_core_file_paths = 2131951627;
  }
}
