/*
 * Gathers integer Android resource ids in nested classes by resource kind: view ids, layout ids,
 * drawable ids and dimension ids, plus arrays of attribute ids and index constants for custom
 * styleable attributes. Nothing here computes anything. A caller reads a field and hands the int
 * to a platform call that resolves the resource, such as findViewById, setContentView,
 * Resources.getDimensionPixelSize or Context.obtainStyledAttributes. The int fields are static but
 * not final, so they are not compile-time constants: they cannot serve as switch case labels, and
 * an assignment to one changes the value every later reader sees.
 */
package com.talletec.android.tsllib;

/**
 * Resource ids used by the tsl library, laid out like an R class.
 */
@SuppressWarnings("unused")
public final class LibraryResources {

  /**
   * Ids for individual views inside inflated layouts, suited to findViewById on an Activity or
   * View. A lookup returns a view only if the inflated layout declares a view with the same id, so
   * these values must stay in step with the layouts that use them.
   */
  public static final class ViewIds {
    /**
     * Fields are listed by name rather than by value, so neighbouring fields do not hold
     * neighbouring ids. For example, action_buttons is 2131165352 while add_text, on the next
     * line, is 2131165329.
     */
    public static int action_buttons = 2131165352;
    public static int add_text = 2131165329;
    public static int both = 2131165187;
    public static int button_block = 2131165284;
    public static int button_cache = 2131165288;
    public static int button_cancel = 2131165316;
    public static int button_faq = 2131165315;
    public static int button_gif = 2131165287;
    public static int button_gigya_login_logout = 2131165313;
    public static int button_post_comment = 2131165226;
    public static int button_provider_list = 2131165314;
    public static int button_shorts = 2131165286;
    public static int button_show_all = 2131165220;
    public static int button_show_friends = 2131165221;
    public static int button_show_likes = 2131165206;
    public static int button_show_posts = 2131165205;
    public static int button_show_saved = 2131165207;
    public static int button_shows = 2131165285;
    public static int button_sort_date = 2131165224;
    public static int button_sort_popular = 2131165225;
    public static int button_toggle_menu = 2131165223;
    public static int cancel_button = 2131165201;
    public static int captions = 2131165199;
    public static int checkbox_text = 2131165281;
    public static int close_button = 2131165243;
    public static int closed_caption_button = 2131165253;
    public static int comment_button = 2131165344;
    /**
     * Shares its name with DrawableIds.comments, which holds 2130837523. A bare comments after
     * static imports of both classes is ambiguous, so qualify it with the nested class to pick the
     * view id rather than the drawable.
     */
    public static int comments = 2131165351;
    public static int content = 2131165349;
    public static int controller_holder = 2131165324;
    public static int crop = 2131165317;
    public static int debug_report = 2131165348;
    public static int delete_cancel_button = 2131165232;
    public static int disabled = 2131165184;
    public static int dont_have_account = 2131165260;
    public static int download_button = 2131165238;
    public static int episode_list = 2131165245;
    public static int episode_name = 2131165235;
    public static int episode_num = 2131165234;
    public static int episode_time = 2131165237;
    public static int error_text = 2131165264;
    public static int expansion_button = 2131165246;
    public static int faq_link = 2131165203;
    public static int feed_button_group = 2131165219;
    public static int fl_inner = 2131165306;
    public static int flip = 2131165192;
    public static int forgot_password_email_input = 2131165266;
    public static int forgot_password_headline = 2131165265;
    public static int forgot_password_link = 2131165262;
    public static int forgot_password_send_email_button = 2131165267;
    public static int frame = 2131165247;
    public static int frame_selection_controls = 2131165325;
    public static int fullscreen = 2131165297;
    public static int fullscreen_closed_caption_button = 2131165347;
    public static int gif = 2131165241;
    public static int gif_description = 2131165211;
    public static int gif_webview = 2131165210;
    public static int gridview = 2131165193;
    /**
     * The four grip ids are not numbered in the order they are listed: top_left is 2131165320,
     * bottom_right 2131165321, top_right 2131165322 and bottom_left 2131165323. Code that steps
     * through the corners must name each field instead of adding an offset to one of them.
     */
    public static int grip_bottom_left = 2131165323;
    public static int grip_bottom_right = 2131165321;
    public static int grip_top_left = 2131165320;
    public static int grip_top_right = 2131165322;
    public static int horizontal = 2131165196;
    public static int imageView1 = 2131165198;
    public static int like_button = 2131165343;
    /**
     * Like comments above, this name also exists in DrawableIds, as likes = 2130837565. The two
     * values are different, so swapping one for the other finds no view, or loads the wrong
     * resource.
     */
    public static int likes = 2131165350;
    public static int loading = 2131165304;
    public static int login_button = 2131165259;
    public static int login_drawer = 2131165289;
    public static int login_email = 2131165257;
    public static int login_facebook_btn = 2131165255;
    public static int login_password = 2131165258;
    public static int login_view = 2131165291;
    public static int lower_text = 2131165319;
    public static int make_gif_button = 2131165346;
    public static int manualOnly = 2131165188;
    public static int mediacontroller_progress = 2131165295;
    public static int message = 2131165311;
    public static int mvpd_finder_webview = 2131165298;
    public static int mvpd_list = 2131165300;
    public static int mvpd_login_webview = 2131165299;
    public static int mvpd_logo = 2131165302;
    public static int mvpd_name = 2131165303;
    public static int new_icon = 2131165236;
    public static int new_tag = 2131165251;
    public static int nickname_label = 2131165274;
    public static int or_text = 2131165256;
    public static int pause = 2131165293;
    public static int play_button = 2131165249;
    public static int play_pause = 2131165337;
    public static int post_registration_headline = 2131165268;
    public static int post_registration_headline_2 = 2131165269;
    public static int post_registration_login_button = 2131165270;
    public static int primary_content = 2131165283;
    public static int profile_pager = 2131165204;
    public static int profile_title_bar = 2131165208;
    public static int progress = 2131165312;
    public static int progress_bar = 2131165239;
    public static int progress_text = 2131165240;
    public static int publish_done = 2131165218;
    public static int publish_gif = 2131165216;
    public static int publish_gif_button = 2131165328;
    public static int publish_processing_gif = 2131165214;
    public static int publish_processing_rendering = 2131165213;
    public static int publish_progress_container = 2131165212;
    public static int publish_result_container = 2131165215;
    public static int publish_share = 2131165217;
    public static int pullDownFromTop = 2131165189;
    public static int pullFromEnd = 2131165186;
    public static int pullFromStart = 2131165185;
    public static int pullUpFromBottom = 2131165190;
    public static int pull_to_refresh = 2131165227;
    public static int pull_to_refresh_image = 2131165307;
    public static int pull_to_refresh_progress = 2131165308;
    public static int pull_to_refresh_sub_text = 2131165310;
    public static int pull_to_refresh_text = 2131165309;
    public static int range_seek = 2131165327;
    public static int register_agree_checkbox = 2131165280;
    public static int register_button = 2131165261;
    public static int register_email = 2131165273;
    public static int register_email_label = 2131165272;
    public static int register_headline = 2131165271;
    public static int register_nickname = 2131165275;
    public static int register_password = 2131165277;
    public static int register_password_confirm = 2131165279;
    public static int register_password_confirm_label = 2131165278;
    public static int register_password_label = 2131165276;
    public static int register_sign_up_button = 2131165282;
    public static int request_provider_clickable_text = 2131165301;
    public static int rotate = 2131165191;
    public static int scrollview = 2131165195;
    public static int seekbar = 2131165338;
    public static int share_button = 2131165345;
    public static int share_input = 2131165200;
    public static int share_layout = 2131165331;
    public static int share_with_position_checkbox = 2131165332;
    public static int sign_in_headline = 2131165254;
    public static int sliding_layout = 2131165233;
    public static int sort_button_group = 2131165222;
    public static int still_motion_text = 2131165326;
    public static int submit_button = 2131165202;
    public static int text = 2131165229;
    public static int time = 2131165296;
    public static int time_current = 2131165294;
    public static int time_total = 2131165340;
    public static int title_bar = 2131165290;
    public static int title_bar_background = 2131165292;
    public static int toast_layout_root = 2131165263;
    public static int toast_text = 2131165305;
    public static int upper_text = 2131165318;
    public static int user_message = 2131165228;
    public static int username = 2131165209;
    public static int vertical = 2131165197;
    public static int video_error_text = 2131165336;
    public static int video_holder = 2131165244;
    public static int video_image = 2131165248;
    public static int video_marquee = 2131165242;
    public static int video_share_cancel_button = 2131165335;
    public static int video_share_now_button = 2131165334;
    public static int video_share_time = 2131165333;
    public static int video_texture = 2131165252;
    public static int video_title = 2131165250;
    /**
     * Also present in LayoutIds as video_tools = 2130903085. Passing this view id to an inflater,
     * or the layout id to findViewById, refers to a different resource.
     */
    public static int video_tools = 2131165342;
    public static int video_view = 2131165330;
    public static int volume = 2131165339;
    /**
     * webview, webview1 and webview2 hold three separate ids (2131165194, 2131165230 and
     * 2131165231). A lookup by one of them will not find a view declared with another.
     */
    public static int webview = 2131165194;
    public static int webview1 = 2131165230;
    public static int webview2 = 2131165231;
    public static int zoom_restore = 2131165341;
  }

  /**
   * Layout resource ids, suited to setContentView or LayoutInflater.inflate. Here the values rise
   * by exactly one per field in the order listed, from 2130903040 to 2130903086 across 47 fields.
   * For example, login is 23 entries after adhd_block_logo and holds 2130903040 + 23 = 2130903063.
   */
  public static final class LayoutIds {
    /**
     * Same name as DrawableIds.adhd_block_logo (2130837504), but a separate layout id. Refer to it
     * through the nested class so that the inflater receives a layout and not a drawable.
     */
    public static int adhd_block_logo = 2130903040;
    public static int closed_caption_text_view = 2130903041;
    public static int comment_layout = 2130903042;
    public static int faq_link_text_view = 2130903043;
    public static int footer_listview_loading = 2130903044;
    public static int fragment_profile = 2130903045;
    public static int gif_detail = 2130903046;
    public static int gif_maker_publish = 2130903047;
    public static int list_frag_cache = 2130903048;
    public static int list_frag_common = 2130903049;
    public static int list_frag_sortable = 2130903050;
    public static int list_item_cache_message = 2130903051;
    public static int list_item_cache_pair = 2130903052;
    public static int list_item_episode = 2130903053;
    public static int list_item_gif = 2130903054;
    public static int list_item_short_marquee = 2130903055;
    public static int list_item_short_video = 2130903056;
    public static int list_item_shows_episode_marquee = 2130903057;
    public static int list_item_shows_marquee = 2130903058;
    public static int list_item_shows_player = 2130903059;
    public static int list_item_video_marquee_widget = 2130903060;
    public static int list_item_video_player_widget = 2130903061;
    public static int listview_loading_footer = 2130903062;
    public static int login = 2130903063;
    public static int login_error_message = 2130903064;
    public static int login_forgot_password = 2130903065;
    public static int login_post_registration = 2130903066;
    public static int login_register = 2130903067;
    /**
     * Follows the one-per-entry pattern: main is 28 entries after the first field, giving
     * 2130903040 + 28 = 2130903068.
     */
    public static int main = 2130903068;
    public static int media_controller = 2130903069;
    public static int mvpd_finder = 2130903070;
    public static int mvpd_login = 2130903071;
    public static int mvpd_picker = 2130903072;
    public static int mvpd_picker_list_item = 2130903073;
    public static int pizza_progress_for_rel_layout = 2130903074;
    public static int popup_layout = 2130903075;
    public static int progress_dialog = 2130903076;
    public static int pull_to_refresh_header_horizontal = 2130903077;
    public static int pull_to_refresh_header_vertical = 2130903078;
    public static int share_dialog = 2130903079;
    public static int toast_layout = 2130903080;
    public static int tools_menu = 2130903081;
    public static int video_gif_maker = 2130903082;
    public static int video_player = 2130903083;
    public static int video_player_controls = 2130903084;
    public static int video_tools = 2130903085;
    public static int widget_generic = 2130903086;
  }

  /**
   * Drawable resource ids, suited to Resources.getDrawable, ImageView.setImageResource or
   * setBackgroundResource. The 117 values here run consecutively from 2130837504 to 2130837620, in
   * the order the names are listed.
   */
  public static final class DrawableIds {
    public static int adhd_block_logo = 2130837504;
    public static int background_overlay_button = 2130837505;
    public static int background_overlay_button_normal = 2130837506;
    public static int background_overlay_button_pressed = 2130837507;
    public static int background_overlay_button_selected = 2130837508;
    public static int backwithborder = 2130837509;
    public static int cache_comment_active = 2130837510;
    public static int cache_comment_normal = 2130837511;
    public static int cache_comment_selected = 2130837512;
    public static int cc_icon_normal = 2130837513;
    public static int cc_icon_selected = 2130837514;
    public static int checkbox_normal = 2130837515;
    public static int checkbox_selected = 2130837516;
    public static int close = 2130837517;
    public static int close_episode_list = 2130837518;
    public static int closedcaption_btn = 2130837519;
    public static int comment_btn = 2130837520;
    public static int comment_btn_normal = 2130837521;
    public static int comment_video_btn = 2130837522;
    public static int comments = 2130837523;
    public static int default_ptr_flip = 2130837524;
    public static int default_ptr_rotate = 2130837525;
    public static int device = 2130837526;
    public static int device_delete = 2130837527;
    public static int download = 2130837528;
    public static int email_signin_btn = 2130837529;
    public static int email_signin_normal = 2130837530;
    public static int email_signin_selected = 2130837531;
    public static int empty_image_background = 2130837532;
    public static int error_exclamation = 2130837533;
    public static int fb_signin_btn = 2130837534;
    public static int fb_signin_btn_normal = 2130837535;
    public static int fb_signin_btn_selected = 2130837536;
    public static int full_screen = 2130837537;
    public static int fullscreen_btn = 2130837538;
    public static int gif_arrows = 2130837539;
    public static int gif_maker_btn = 2130837540;
    public static int gif_resize_topleft_bottomright = 2130837541;
    public static int gif_resize_topright_bottomleft = 2130837542;
    public static int gif_slider = 2130837543;
    public static int gif_timeline = 2130837544;
    public static int gif_timeline_end = 2130837545;
    public static int gif_timeline_start = 2130837546;
    public static int gif_timeline_tile = 2130837547;
    public static int header = 2130837548;
    public static int header_logged_in = 2130837549;
    public static int header_profile = 2130837550;
    public static int header_state = 2130837551;
    public static int ic_down_arrow = 2130837552;
    /**
     * A position check against the run: ic_launcher is 49 entries after the first field, so it
     * holds 2130837504 + 49 = 2130837553.
     */
    public static int ic_launcher = 2130837553;
    public static int ic_up_arrow = 2130837554;
    public static int image_loading_bg = 2130837555;
    public static int indicator_arrow = 2130837556;
    public static int indicator_bg_bottom = 2130837557;
    public static int indicator_bg_top = 2130837558;
    public static int like_btn = 2130837559;
    public static int like_btn_normal = 2130837560;
    public static int like_btn_selected = 2130837561;
    public static int like_video_btn = 2130837562;
    public static int like_video_btn_normal = 2130837563;
    public static int like_video_btn_selected = 2130837564;
    public static int likes = 2130837565;
    public static int login_normal = 2130837566;
    public static int login_selected = 2130837567;
    public static int minimize_btn = 2130837568;
    public static int mvpd_placeholder_icon = 2130837569;
    public static int nav_button_background = 2130837570;
    public static int nav_button_text_color = 2130837571;
    public static int pause_btn = 2130837572;
    /**
     * The frames follow name order, which is character order and not numeric order. The _10 to _14
     * entries (2130837574 to 2130837578) therefore come between _1 (2130837573) and _2
     * (2130837579). Code that builds a frame sequence must list these fields by their numeric
     * suffix rather than step through the ids.
     */
    public static int pizza_loader_1 = 2130837573;
    public static int pizza_loader_10 = 2130837574;
    public static int pizza_loader_11 = 2130837575;
    public static int pizza_loader_12 = 2130837576;
    public static int pizza_loader_13 = 2130837577;
    public static int pizza_loader_14 = 2130837578;
    public static int pizza_loader_2 = 2130837579;
    public static int pizza_loader_3 = 2130837580;
    public static int pizza_loader_4 = 2130837581;
    public static int pizza_loader_5 = 2130837582;
    public static int pizza_loader_6 = 2130837583;
    public static int pizza_loader_7 = 2130837584;
    public static int pizza_loader_8 = 2130837585;
    public static int pizza_loader_9 = 2130837586;
    public static int pizza_progress = 2130837587;
    public static int play_banner_overlay = 2130837588;
    public static int play_btn = 2130837589;
    public static int return_from_full_screen = 2130837590;
    public static int seek_thumb_normal = 2130837591;
    public static int seek_thumb_pressed = 2130837592;
    public static int send_debug = 2130837593;
    public static int send_email_btn = 2130837594;
    public static int send_email_normal = 2130837595;
    public static int send_email_selected = 2130837596;
    public static int share_btn = 2130837597;
    public static int share_btn_normal = 2130837598;
    public static int share_video_btn = 2130837599;
    public static int signup_normal = 2130837600;
    public static int signup_selected = 2130837601;
    public static int slider_cap = 2130837602;
    public static int sort_button = 2130837603;
    public static int sort_by_date_normal = 2130837604;
    public static int sort_by_date_selected = 2130837605;
    public static int sort_by_popularity_normal = 2130837606;
    public static int sort_by_popularity_selected = 2130837607;
    public static int sort_closed_normal = 2130837608;
    public static int sort_closed_selected = 2130837609;
    public static int sort_open_normal = 2130837610;
    public static int sort_open_selected = 2130837611;
    public static int translucent_playbutton = 2130837612;
    public static int user_postreg_login_btn = 2130837613;
    public static int user_reg_signup_btn = 2130837614;
    public static int video_progress = 2130837615;
    /**
     * The same character ordering applies here: 0 is 2130837616, 100 is 2130837617, then 25, 50
     * and 75 follow. Picking a level image by adding an offset to volume_control_0 would give the
     * wrong picture for every level except 0 and 100.
     */
    public static int volume_control_0 = 2130837616;
    public static int volume_control_100 = 2130837617;
    public static int volume_control_25 = 2130837618;
    public static int volume_control_50 = 2130837619;
    public static int volume_control_75 = 2130837620;
  }

  /**
   * Dimension resource ids. These are ids, not sizes: the real value comes from
   * Resources.getDimension or getDimensionPixelSize, which also applies the screen density. Unlike
   * LayoutIds and DrawableIds, the ids do not follow name order. The 22 fields still cover each
   * value from 2131230720 to 2131230741 exactly once.
   */
  public static final class DimenIds {
    /**
     * The field-level SuppressWarnings only quiets unused-member warnings in the compiler or IDE.
     * It has no runtime effect, and the field is read like its neighbours.
     */
    @SuppressWarnings("unused")
    public static int action_bar_height = 2131230727;
    public static int cache_text_view_min_height = 2131230734;
    public static int cache_text_view_padding = 2131230735;
    /**
     * Despite its name this is only a resource id, 2131230739. Multiplying by it directly gives a
     * huge number; read the stored dimension through Resources first.
     */
    public static int crop_grip_enlargement_factor = 2131230739;
    public static int crop_view_dash_spacing = 2131230726;
    @SuppressWarnings("unused")
    public static int crop_view_stroke_width = 2131230725;
    public static int episode_row_slider_xshift = 2131230731;
    @SuppressWarnings("unused")
    public static int footer_bar_height = 2131230729;
    public static int gif_label_text_size = 2131230738;
    public static int gif_range_selector_fill_height = 2131230736;
    public static int gif_range_selector_inner_inset = 2131230737;
    public static int gifmaker_control_translatey = 2131230732;
    @SuppressWarnings("unused")
    public static int header_footer_left_right_padding = 2131230723;
    public static int header_footer_top_bottom_padding = 2131230724;
    public static int indicator_corner_radius = 2131230721;
    public static int indicator_internal_padding = 2131230722;
    /**
     * This field holds the smallest id in the class, 2131230720, even though it is listed after
     * fields with larger ids, such as action_bar_height at 2131230727.
     */
    public static int indicator_right_padding = 2131230720;
    public static int login_error_dialog_yoffset = 2131230740;
    @SuppressWarnings("unused")
    public static int mvpd_picker_list_item_text_size = 2131230741;
    @SuppressWarnings("unused")
    public static int overlay_button_block_margin_top = 2131230728;
    public static int profile_title_bar_icon_width = 2131230733;
    public static int video_title_text_size = 2131230730;
  }

  /**
   * Each int[] holds the attribute ids for one custom view, in the shape
   * Context.obtainStyledAttributes expects. The int fields named ViewName_attribute are positions
   * in that array, and so also in the returned TypedArray. Read an attribute as
   * typedArray.getX(ViewName_attribute, default) after obtaining with the matching array, and
   * recycle the TypedArray afterwards.
   */
  public static final class StyleableAttrs {
    /**
     * All three font indexes are 0 because each of the three arrays below holds a single entry.
     * Any other index would be past the end of a one-element array.
     */
    public static int CustomFontButton_font_asset_name = 0;
    public static int CustomFontEditText_font_asset_name = 0;
    public static int CustomFontTextView_font_asset_name = 0;

    /**
     * The three CustomFont arrays list the same attribute id, 2130771987, so the button, edit text
     * and text view all read one shared attribute under three styleable names. Each initializer
     * creates its own array object; final fixes only the reference, so writing to an element would
     * alter the array for every reader of that field.
     */
    public static final int[] CustomFontButton = {2130771987};

    public static final int[] CustomFontEditText = {2130771987};

    public static final int[] CustomFontTextView = {2130771987};

    /**
     * The indexes map onto the array on the next lines by position: aspectRatioWidth (0) selects
     * 2130772004, aspectRatioHeight (1) selects 2130772005, and onlyAdjustHeight (2) selects
     * 2130772006.
     */
    public static int FixedAspectRatioFrameLayout_aspectRatioHeight = 1;
    public static int FixedAspectRatioFrameLayout_aspectRatioWidth = 0;
    public static int FixedAspectRatioFrameLayout_onlyAdjustHeight = 2;

    /**
     * Three entries, matching indexes 0 to 2 above. Adding an attribute means adding both an array
     * entry and an index that points to it.
     */
    public static final int[] FixedAspectRatioFrameLayout = {2130772004, 2130772005, 2130772006};

    /**
     * Nineteen attribute ids. The 19 PullToRefresh_ index fields below use every position from 0
     * to 18 exactly once. For example, ptrMode is index 4 and so reads the attribute 2130771972,
     * and ptrDrawableBottom is index 18, the last entry, 2130771986.
     */
    public static final int[] PullToRefresh = {2130771968, 2130771969, 2130771970, 2130771971, 2130771972, 2130771973, 2130771974, 2130771975, 2130771976, 2130771977, 2130771978, 2130771979, 2130771980, 2130771981, 2130771982, 2130771983, 2130771984, 2130771985, 2130771986};
    /**
     * Index fields are listed by name, not by position, so the list cannot be read top to bottom
     * as the array order. Match each field by its value instead: ptrAdapterViewBackground at 16
     * points to 2130771984.
     */
    public static int PullToRefresh_ptrAdapterViewBackground = 16;
    public static int PullToRefresh_ptrAnimationStyle = 12;
    public static int PullToRefresh_ptrDrawable = 6;
    public static int PullToRefresh_ptrDrawableBottom = 18;
    public static int PullToRefresh_ptrDrawableEnd = 8;
    public static int PullToRefresh_ptrDrawableStart = 7;
    public static int PullToRefresh_ptrDrawableTop = 17;
    public static int PullToRefresh_ptrHeaderBackground = 1;
    public static int PullToRefresh_ptrHeaderSubTextColor = 3;
    public static int PullToRefresh_ptrHeaderTextAppearance = 10;
    public static int PullToRefresh_ptrHeaderTextColor = 2;
    public static int PullToRefresh_ptrListViewExtrasEnabled = 14;
    public static int PullToRefresh_ptrMode = 4;
    public static int PullToRefresh_ptrOverScroll = 9;
    /**
     * Position 0, the first array entry, 2130771968. A TypedArray lookup with this index returns
     * the value set for that attribute in XML, or the caller's default when it is absent.
     */
    public static int PullToRefresh_ptrRefreshableViewBackground = 0;
    public static int PullToRefresh_ptrRotateDrawableWhilePulling = 15;
    public static int PullToRefresh_ptrScrollingWhileRefreshingEnabled = 13;
    public static int PullToRefresh_ptrShowIndicator = 5;
    public static int PullToRefresh_ptrSubHeaderTextAppearance = 11;

    /**
     * thumb_normal (0) and thumb_pressed (1) select 2130771993 and 2130771994 from the
     * RangeSeekBar array below.
     */
    public static int RangeSeekBar_thumb_normal = 0;
    public static int RangeSeekBar_thumb_pressed = 1;

    public static final int[] RangeSeekBar = {2130771993, 2130771994};

    /**
     * min_range_value reads position 0 (2130771995) and max_range_value position 1 (2130771996) of
     * the RangeSeekBarInt array. The code here does not check that the two values read from XML
     * are in order.
     */
    public static int RangeSeekBarInt_max_range_value = 1;
    public static int RangeSeekBarInt_min_range_value = 0;

    public static final int[] RangeSeekBarInt = {2130771995, 2130771996};

    /**
     * Seven indexes covering positions 0 to 6 of the SlidingDrawer array. For example, content is
     * 0, giving 2130771997, and allowSingleTap is 5, giving 2130771997 + 5 = 2130772002, since
     * these ids run consecutively.
     */
    public static int SlidingDrawer_allowSingleTap = 5;
    public static int SlidingDrawer_animateOnClick = 6;
    public static int SlidingDrawer_bottomOffset = 3;
    public static int SlidingDrawer_content = 0;
    public static int SlidingDrawer_handle = 1;
    public static int SlidingDrawer_orientation = 4;
    public static int SlidingDrawer_topOffset = 2;

    /**
     * Array order fixes what each index means. Reordering these entries without renumbering the
     * SlidingDrawer_ fields would make each index read a different attribute.
     */
    public static final int[] SlidingDrawer = {2130771997, 2130771998, 2130771999, 2130772000, 2130772001, 2130772002, 2130772003};

    /**
     * Five indexes into the array below: layout is 0 (2130771988), drawable_pause 1, drawable_play
     * 2 (2130771990), drawable_fullscreen_shrink 3 and drawable_fullscreen_stretch 4 (2130771992).
     */
    public static int VideoControllerViewAttributes_drawable_fullscreen_shrink = 3;
    public static int VideoControllerViewAttributes_drawable_fullscreen_stretch = 4;
    public static int VideoControllerViewAttributes_drawable_pause = 1;
    public static int VideoControllerViewAttributes_drawable_play = 2;
    public static int VideoControllerViewAttributes_layout = 0;

    /**
     * Five entries, matching positions 0 to 4 above. A TypedArray obtained with this array has
     * length 5, so any index outside 0 to 4 is out of range.
     */
    public static final int[] VideoControllerViewAttributes = {2130771988, 2130771989, 2130771990, 2130771991, 2130771992};
  }
}
