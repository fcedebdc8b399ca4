package com.bririren.twyn;

public final class R {
  private R() {}

  public static final class color {
    public static int accent_blue = 2131034137;
    public static int accent_green = 2131034138;
    public static int accent_grey = 2131034139;
    public static int accent_orange = 2131034142;
    public static int accent_purple = 2131034143;
    public static int accent_red = 2131034144;
    public static int bar_blue = 2131034151;
    public static int bar_green = 2131034152;
    public static int bar_grey = 2131034153;
    public static int bar_orange = 2131034154;
    public static int bar_purple = 2131034155;
    public static int bar_red = 2131034156;
    public static int on_accent = 2131034191;
    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_bg = 2131165278;
    public static int ic_launcher_fg = 2131165279;
    private drawable() {}
  }

  public static final class id {
    public static int settings_frame = 2131230880;
    public static int swatch = 2131230895;
    public static int try_field = 2131230926;
    private id() {}
  }

  public static final class layout {
    public static int pref_swatch = 2131427367;
    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;
    private mipmap() {}
  }

  public static final class string {
    public static int about_text = 2131558427;
    public static int about_title = 2131558428;
    public static int app_name = 2131558430;
    public static int clear = 2131558438;
    public static int clear_learned = 2131558439;
    public static int clear_learned_confirm = 2131558440;
    public static int cleared = 2131558441;
    public static int cycle_modes_one_needed = 2131558443;
    public static int key_alt = 2131558445;
    public static int key_arrow = 2131558446;
    public static int key_fn = 2131558447;
    public static int key_none = 2131558448;
    public static int key_one = 2131558449;
    public static int key_pound = 2131558450;
    public static int key_shift = 2131558451;
    public static int key_shift_left = 2131558452;
    public static int key_shift_right = 2131558453;
    public static int key_star = 2131558454;
    public static int key_sym = 2131558455;
    public static int key_test_clear = 2131558456;
    public static int key_test_copied = 2131558457;
    public static int key_test_copy = 2131558458;
    public static int key_test_delay = 2131558459;
    public static int key_test_help = 2131558460;
    public static int key_test_title = 2131558461;
    public static int keyboard_found_full = 2131558462;
    public static int keyboard_found_keypad = 2131558463;
    public static int keyboard_found_none = 2131558464;
    public static int keyboard_found_tile = 2131558465;
    public static int keyboard_full = 2131558466;
    public static int keyboard_none_physical = 2131558467;
    public static int keyboard_none_virtual = 2131558468;
    public static int keyboard_one_needed = 2131558469;
    public static int keyboard_t9 = 2131558470;
    public static int keyboard_tile = 2131558471;
    public static int language_da = 2131558472;
    public static int language_de = 2131558473;
    public static int language_download_message = 2131558474;
    public static int language_en = 2131558475;
    public static int language_es = 2131558476;
    public static int language_fr = 2131558477;
    public static int language_get = 2131558478;
    public static int language_not_installed = 2131558479;
    public static int language_pt = 2131558480;
    public static int language_switched = 2131558481;
    public static int language_waiting = 2131558482;
    public static int library_empty = 2131558483;
    public static int library_help = 2131558484;
    public static int library_hint = 2131558485;
    public static int library_title = 2131558486;
    public static int mode_exact = 2131558487;
    public static int mode_numbers = 2131558488;
    public static int mode_touch = 2131558489;
    public static int mode_words = 2131558490;
    public static int ms = 2131558491;
    public static int percent = 2131558493;
    public static int personal_dictionary_missing = 2131558494;
    public static int pref_about = 2131558495;
    public static int pref_advanced = 2131558496;
    public static int pref_auto_capitalize = 2131558497;
    public static int pref_back_deletes = 2131558498;
    public static int pref_back_deletes_summary = 2131558499;
    public static int pref_block_offensive = 2131558500;
    public static int pref_clear_learned = 2131558501;
    public static int pref_contacts = 2131558502;
    public static int pref_cycle_modes = 2131558503;
    public static int pref_double_space_period = 2131558504;
    public static int pref_emoji_suggestions = 2131558505;
    public static int pref_haptics = 2131558506;
    public static int pref_haptics_summary = 2131558507;
    public static int pref_highlight = 2131558508;
    public static int pref_hold_accents = 2131558509;
    public static int pref_hold_accents_summary = 2131558510;
    public static int pref_hold_time = 2131558511;
    public static int pref_hold_time_summary = 2131558512;
    public static int pref_keep_panel_open = 2131558513;
    public static int pref_keep_panel_open_summary = 2131558514;
    public static int pref_key_test = 2131558515;
    public static int pref_key_test_summary = 2131558516;
    public static int pref_keyboard = 2131558517;
    public static int pref_language = 2131558518;
    public static int pref_learn_phrasing = 2131558519;
    public static int pref_learn_words = 2131558520;
    public static int pref_learning = 2131558521;
    public static int pref_left_word = 2131558522;
    public static int pref_letter_lock = 2131558523;
    public static int pref_letter_lock_summary = 2131558524;
    public static int pref_library = 2131558525;
    public static int pref_library_summary = 2131558526;
    public static int pref_look = 2131558527;
    public static int pref_marks = 2131558528;
    public static int pref_marks_hint = 2131558529;
    public static int pref_marks_likeliest = 2131558530;
    public static int pref_marks_message = 2131558531;
    public static int pref_next_words = 2131558532;
    public static int pref_on_screen = 2131558533;
    public static int pref_personal_dictionary = 2131558534;
    public static int pref_responsive = 2131558535;
    public static int pref_responsive_summary = 2131558536;
    public static int pref_right_word = 2131558537;
    public static int pref_setup = 2131558538;
    public static int pref_shortcuts = 2131558539;
    public static int pref_slip_tolerance = 2131558540;
    public static int pref_slip_tolerance_summary = 2131558541;
    public static int pref_space_accepts = 2131558542;
    public static int pref_touch_height = 2131558543;
    public static int pref_typing = 2131558544;
    public static int pref_voice = 2131558545;
    public static int remove = 2131558547;
    public static int resize = 2131558548;
    public static int resize_done = 2131558549;
    public static int resize_reset = 2131558550;
    public static int save = 2131558551;
    public static int setup_choose = 2131558553;
    public static int setup_clear = 2131558554;
    public static int setup_heading = 2131558555;
    public static int setup_open_settings = 2131558556;
    public static int setup_pick = 2131558557;
    public static int setup_settings = 2131558558;
    public static int setup_try = 2131558559;
    public static int setup_try_hint = 2131558560;
    public static int setup_turn_on = 2131558561;
    public static int shortcut_add = 2131558562;
    public static int shortcut_full_hint = 2131558563;
    public static int shortcut_invalid = 2131558564;
    public static int shortcut_remove = 2131558565;
    public static int shortcut_short_hint = 2131558566;
    public static int shortcuts_help = 2131558567;
    public static int shortcuts_title = 2131558568;
    public static int subtype_en_us = 2131558570;
    public static int tab_emoji = 2131558572;
    public static int tab_library = 2131558573;
    public static int tab_symbols = 2131558574;
    public static int tut_all_done = 2131558575;
    public static int tut_color = 2131558576;
    public static int tut_count = 2131558577;
    public static int tut_mode = 2131558578;
    public static int tut_next = 2131558579;
    public static int tut_next_keypad = 2131558580;
    public static int tut_panel = 2131558581;
    public static int tut_symbol = 2131558582;
    public static int tut_symbol_keypad = 2131558583;
    public static int tut_title = 2131558584;
    public static int tut_word = 2131558585;
    public static int tut_word_keypad = 2131558586;
    public static int voice_allow_mic = 2131558589;
    public static int voice_connection = 2131558590;
    public static int voice_failed = 2131558591;
    public static int voice_keyboard_off = 2131558592;
    public static int voice_listening = 2131558593;
    public static int voice_mic_needed = 2131558594;
    public static int voice_none = 2131558595;
    public static int voice_turn_on = 2131558596;
    public static int voice_uses_keyboard = 2131558597;
    public static int voice_uses_phone = 2131558598;
    public static int word_key_summary = 2131558599;
    private string() {}
  }

  public static final class style {
    public static int Theme_Twyn = 2131624234;
    public static int Theme_Twyn_Blue = 2131624235;
    public static int Theme_Twyn_Green = 2131624236;
    public static int Theme_Twyn_Grey = 2131624237;
    public static int Theme_Twyn_Orange = 2131624238;
    public static int Theme_Twyn_Purple = 2131624239;
    public static int Theme_Twyn_Red = 2131624240;
    private style() {}
  }

  public static final class xml {
    public static int method = 2131755008;
    public static int preferences = 2131755009;
    private xml() {}
  }
}
