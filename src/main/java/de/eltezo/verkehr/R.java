package de.eltezo.verkehr;

public final class R {
  private R() {}
  public static final class color { private color() {} public static int bg = 2130968608; public static int icon_bg = 2130968640; }
  public static final class drawable { private drawable() {} public static int ic_stat = 2131099769; public static int sc_fav = 2131099783; public static int sc_fuel = 2131099784; public static int sc_logbook = 2131099785; public static int sc_sos = 2131099786; }
  public static final class mipmap { private mipmap() {} public static int ic_launcher = 2131427328; public static int ic_launcher_fg = 2131427329; }
  public static final class string { private string() {} public static int app_name = 2131558428; public static int gcm_defaultSenderId = 2131558455; public static int google_api_key = 2131558456; public static int google_app_id = 2131558457; public static int google_crash_reporting_api_key = 2131558458; public static int google_storage_bucket = 2131558459; public static int project_id = 2131558460; public static int sc_fav = 2131558461; public static int sc_fav_long = 2131558462; public static int sc_fuel = 2131558463; public static int sc_fuel_long = 2131558464; public static int sc_logbook = 2131558465; public static int sc_logbook_long = 2131558466; public static int sc_sos = 2131558467; public static int sc_sos_long = 2131558468; }
  public static final class style { private style() {} public static int AppTheme = 2131623941; }
  public static final class xml { private xml() {} public static int file_paths = 2131755008; public static int shortcuts = 2131755009; }
}
