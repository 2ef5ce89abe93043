package com.google.accompanist.drawablepainter;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static final int vector_tint_color = 2131099962;

    public static final int vector_tint_theme_color = 2131099963;
  }

  public static final class id {
    private id() {}

    public static final int accessibility_custom_action_0 = 2131361874;

    public static final int accessibility_custom_action_1 = 2131361875;

    public static final int accessibility_custom_action_10 = 2131361876;

    public static final int accessibility_custom_action_11 = 2131361877;

    public static final int accessibility_custom_action_12 = 2131361878;

    public static final int accessibility_custom_action_13 = 2131361879;

    public static final int accessibility_custom_action_14 = 2131361880;

    public static final int accessibility_custom_action_15 = 2131361881;

    public static final int accessibility_custom_action_16 = 2131361882;

    public static final int accessibility_custom_action_17 = 2131361883;

    public static final int accessibility_custom_action_18 = 2131361884;

    public static final int accessibility_custom_action_19 = 2131361885;

    public static final int accessibility_custom_action_2 = 2131361886;

    public static final int accessibility_custom_action_20 = 2131361887;

    public static final int accessibility_custom_action_21 = 2131361888;

    public static final int accessibility_custom_action_22 = 2131361889;

    public static final int accessibility_custom_action_23 = 2131361890;

    public static final int accessibility_custom_action_24 = 2131361891;

    public static final int accessibility_custom_action_25 = 2131361892;

    public static final int accessibility_custom_action_26 = 2131361893;

    public static final int accessibility_custom_action_27 = 2131361894;

    public static final int accessibility_custom_action_28 = 2131361895;

    public static final int accessibility_custom_action_29 = 2131361896;

    public static final int accessibility_custom_action_3 = 2131361897;

    public static final int accessibility_custom_action_30 = 2131361898;

    public static final int accessibility_custom_action_31 = 2131361899;

    public static final int accessibility_custom_action_4 = 2131361900;

    public static final int accessibility_custom_action_5 = 2131361901;

    public static final int accessibility_custom_action_6 = 2131361902;

    public static final int accessibility_custom_action_7 = 2131361903;

    public static final int accessibility_custom_action_8 = 2131361904;

    public static final int accessibility_custom_action_9 = 2131361905;

    public static final int androidx_compose_ui_view_composition_context = 2131361953;

    public static final int compose_view_saveable_id_tag = 2131362169;

    public static final int consume_window_insets_tag = 2131362176;

    public static final int hide_in_inspector_tag = 2131362358;

    public static final int inspection_slot_table_set = 2131362414;

    public static final int wrapped_composition_tag = 2131363135;
  }

  public static final class string {
    private string() {}

    public static final int close_drawer = 2131886316;

    public static final int close_sheet = 2131886317;

    public static final int default_error_message = 2131886363;

    public static final int default_popup_window_title = 2131886365;

    public static final int dropdown_menu = 2131886469;

    public static final int in_progress = 2131886582;

    public static final int indeterminate = 2131886584;

    public static final int navigation_menu = 2131886742;

    public static final int not_selected = 2131886751;

    public static final int off = 2131886752;

    public static final int on = 2131886753;

    public static final int range_end = 2131886828;

    public static final int range_start = 2131886829;

    public static final int selected = 2131886893;

    public static final int tab = 2131887043;

    public static final int template_percent = 2131887044;
  }

  public static final class style {
    private style() {}

    public static final int DialogWindowTheme = 2131951881;
  }
}
