package app.momentum.spaces;

/** Resource identifiers. */
public final class R {
  private R() {}

  public static final class bool {
    public static int release_gate_activation = 2130968582;
    public static int release_gate_preview = 2130968583;

    private bool() {}
  }

  public static final class color {
    public static int launcher_background = 2131034175;
    public static int widget_action = 2131034219;
    public static int widget_ink = 2131034220;
    public static int widget_muted = 2131034221;
    public static int widget_on_action = 2131034222;
    public static int widget_surface = 2131034223;
    public static int widget_tile = 2131034224;

    private color() {}
  }

  public static final class drawable {
    public static int ic_notify = 2131165305;
    public static int momentum_id_card_icon = 2131165325;
    public static int spaces_icon = 2131165538;
    public static int spaces_starlight = 2131165539;
    public static int widget_background = 2131165542;
    public static int widget_badge = 2131165543;
    public static int widget_tile = 2131165544;

    private drawable() {}
  }

  public static final class id {
    public static int widget_badge = 2131230940;
    public static int widget_icon = 2131230941;
    public static int widget_label = 2131230942;
    public static int widget_root = 2131230943;
    public static int widget_row1 = 2131230944;
    public static int widget_row2 = 2131230945;
    public static int widget_signed_out = 2131230946;
    public static int widget_tile = 2131230947;

    private id() {}
  }

  public static final class layout {
    public static int widget_mode_empty = 2131427372;
    public static int widget_mode_tile = 2131427373;
    public static int widget_modes = 2131427374;
    public static int widget_modes_preview = 2131427375;
    public static int widget_modes_signed_out = 2131427376;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131623964;
    public static int gcm_defaultSenderId = 2131624008;
    public static int google_api_key = 2131624009;
    public static int google_app_id = 2131624010;
    public static int google_storage_bucket = 2131624011;
    public static int project_id = 2131624098;
    public static int widget_modes_description = 2131624113;
    public static int widget_modes_label = 2131624114;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131689477;
    public static int WidgetIcon = 2131689826;
    public static int WidgetLabel = 2131689827;
    public static int WidgetRow = 2131689828;
    public static int WidgetTile = 2131689829;
    public static int WidgetTileBody = 2131689830;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 2131820544;
    public static int network_security_config = 2131820545;
    public static int shared_photos = 2131820546;
    public static int widget_modes_info = 2131820547;

    private xml() {}
  }
}
