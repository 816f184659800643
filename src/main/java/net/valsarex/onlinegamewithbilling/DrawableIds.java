/*
 * Collects drawable ids in one final class, with each field copying the matching int from
 * R.drawable so other code can name them through DrawableIds. The fields hold no logic and are
 * grouped by the block comments: icons, backgrounds, buttons with their state variants, sign-in
 * and plus-one images, and the purchasing screen. Every field needs a same-named entry in
 * R.drawable, or this class does not compile.
 */
package net.valsarex.onlinegamewithbilling;

/**
 * Final, and every field is static final, so no value can be reassigned at run time.
 */
public final class DrawableIds {
	/**
	 * Icon resources ids.
	 */
	public static final int ic_launcher		= R.drawable.ic_launcher;		// launcher icon
	/**
	 * Two numbered background variants, and this class holds no rule for choosing between them.
	 */
	public static final int menu_background1 = R.drawable.menu_background1;
	public static final int menu_background2 = R.drawable.menu_background2;

	public static final int image = R.drawable.image;

	/**
	 * Default drawable resources ids.
	 */
	public static final int action_bar_bg				= R.drawable.action_bar_bg;
	/**
	 * action_bar_bg, background and bg_diag_lines together form the plain background set.
	 */
	public static final int background					= R.drawable.background;
	public static final int bg_diag_lines 				= R.drawable.bg_diag_lines;

	/**
	 * Each button style has a plain id and a _color id, and button and button1 follow the same
	 * pairing.
	 */
	public static final int button_color				= R.drawable.button_color;
	public static final int button						= R.drawable.button;
	public static final int button1_color				= R.drawable.button1_color;
	public static final int button1						= R.drawable.button1;

	/**
	 * menu_home here is a different field from StringIds.menu_home, which copies
	 * R.string.menu_home instead. The two share a name but not a source.
	 */
	public static final int coin						= R.drawable.coin;
	public static final int menu_buy					= R.drawable.menu_buy;
	public static final int menu_home					= R.drawable.menu_home;
	public static final int menu_menu					= R.drawable.menu_menu;
	public static final int menu_refresh				= R.drawable.menu_refresh;
	public static final int menu_user					= R.drawable.menu_user;

	/**
	 * Default buttons resources ids.
	 */
	public static final int button_disabled				= R.drawable.button_disabled;
	/**
	 * State ids follow a fixed suffix scheme of disabled, enabled, focused and pressed, with one
	 * of each for button and button1.
	 */
	public static final int button_enabled				= R.drawable.button_enabled;
	public static final int button_focused				= R.drawable.button_focused;
	public static final int button_pressed				= R.drawable.button_pressed;

	public static final int button1_disabled			= R.drawable.button1_disabled;
	public static final int button1_enabled				= R.drawable.button1_enabled;
	public static final int button1_focused				= R.drawable.button1_focused;
	public static final int button1_pressed				= R.drawable.button1_pressed;

	/**
	 * menu_button has the same four state ids plus a plain menu_button id, five in all, where
	 * button and button1 have four each.
	 */
	public static final int menu_button_disabled		= R.drawable.menu_button_disabled;
	public static final int menu_button_enabled			= R.drawable.menu_button_enabled;
	public static final int menu_button_focused			= R.drawable.menu_button_focused;
	public static final int menu_button					= R.drawable.menu_button;
	public static final int menu_button_pressed			= R.drawable.menu_button_pressed;

	/**
	 * Google drawable resources ids.
	 */
	public static final int powered_by_google_dark		= R.drawable.powered_by_google_dark;
	/**
	 * Dark and light variants of one image, and nothing in this class chooses between them.
	 */
	public static final int powered_by_google_light 	= R.drawable.powered_by_google_light;

	/**
	 * Google Play Services drawable resources ids.
	 */
	public static final int common_signin_btn_icon_dark						= R.drawable.common_signin_btn_icon_dark;
	/**
	 * Twelve icon ids: dark and light for each of normal, focus, pressed, disabled and
	 * disabled_focus, plus one plain dark and one plain light id.
	 */
	public static final int common_signin_btn_icon_disabled_dark			= R.drawable.common_signin_btn_icon_disabled_dark;
	public static final int common_signin_btn_icon_disabled_focus_dark		= R.drawable.common_signin_btn_icon_disabled_focus_dark;
	public static final int common_signin_btn_icon_disabled_focus_light		= R.drawable.common_signin_btn_icon_disabled_focus_light;
	public static final int common_signin_btn_icon_disabled_light			= R.drawable.common_signin_btn_icon_disabled_light;
	public static final int common_signin_btn_icon_focus_dark				= R.drawable.common_signin_btn_icon_focus_dark;
	public static final int common_signin_btn_icon_focus_light				= R.drawable.common_signin_btn_icon_focus_light;
	public static final int common_signin_btn_icon_light					= R.drawable.common_signin_btn_icon_light;
	public static final int common_signin_btn_icon_normal_dark				= R.drawable.common_signin_btn_icon_normal_dark;
	public static final int common_signin_btn_icon_normal_light				= R.drawable.common_signin_btn_icon_normal_light;
	public static final int common_signin_btn_icon_pressed_dark				= R.drawable.common_signin_btn_icon_pressed_dark;
	public static final int common_signin_btn_icon_pressed_light			= R.drawable.common_signin_btn_icon_pressed_light;

	/**
	 * The text ids repeat the same twelve-name pattern, with text in place of icon.
	 */
	public static final int common_signin_btn_text_dark						= R.drawable.common_signin_btn_text_dark;
	public static final int common_signin_btn_text_disabled_dark			= R.drawable.common_signin_btn_text_disabled_dark;
	public static final int common_signin_btn_text_disabled_focus_dark		= R.drawable.common_signin_btn_text_disabled_focus_dark;
	public static final int common_signin_btn_text_disabled_focus_light		= R.drawable.common_signin_btn_text_disabled_focus_light;
	public static final int common_signin_btn_text_disabled_light			= R.drawable.common_signin_btn_text_disabled_light;
	public static final int common_signin_btn_text_focus_dark				= R.drawable.common_signin_btn_text_focus_dark;
	public static final int common_signin_btn_text_focus_light				= R.drawable.common_signin_btn_text_focus_light;
	public static final int common_signin_btn_text_light					= R.drawable.common_signin_btn_text_light;
	public static final int common_signin_btn_text_normal_dark				= R.drawable.common_signin_btn_text_normal_dark;
	public static final int common_signin_btn_text_normal_light				= R.drawable.common_signin_btn_text_normal_light;
	public static final int common_signin_btn_text_pressed_dark				= R.drawable.common_signin_btn_text_pressed_dark;
	public static final int common_signin_btn_text_pressed_light			= R.drawable.common_signin_btn_text_pressed_light;

	/**
	 * Four size variants of the same off_client image: medium, small, standard and tall.
	 */
	public static final int ic_plusone_medium_off_client	= R.drawable.ic_plusone_medium_off_client;
	public static final int ic_plusone_small_off_client		= R.drawable.ic_plusone_small_off_client;
	public static final int ic_plusone_standard_off_client	= R.drawable.ic_plusone_standard_off_client;
	public static final int ic_plusone_tall_off_client		= R.drawable.ic_plusone_tall_off_client;

	/**
	 * Default purchasing activity drawable resources ids.
	 */
	public static final int pa_bottom_bg				= R.drawable.pa_bottom_bg;
	/**
	 * pa_bottom_bg and pa_hr share the pa_ prefix with the purchasing strings in StringIds.
	 */
	public static final int pa_hr						= R.drawable.pa_hr;

	/**
	 * gw_logo sits in the purchasing group but has no pa_ prefix.
	 */
	public static final int gw_logo						= R.drawable.gw_logo;
}
