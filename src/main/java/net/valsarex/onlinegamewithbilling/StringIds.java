/*
 * Collects string ids in one final class, with each field copying the matching int from R.string
 * so callers reach them through StringIds. The block comments group the ids: labels and URLs for
 * the main project, notification and referrer values, push messaging, toasts, preferences, menus,
 * about texts, library texts and the purchasing screen. Several fields hold settings rather than
 * display text, such as flags, URL lists and color codes. Because each is a string resource, any
 * flag, list or number in it has to be parsed from text. Every field needs a same-named entry in
 * R.string, or this class does not compile.
 */
package net.valsarex.onlinegamewithbilling;

/**
 * Made only of static final ints in a final class, so nothing can be reassigned at run time.
 */
public final class StringIds {
	/**
	 * String resources for main project.
	 */
	public static final int app_name = R.string.app_name;							// application name
	/**
	 * app_name, author_name and developer_name are three separate ids, so the three names can
	 * differ.
	 */
	public static final int author_name = R.string.author_name;						// author name
	/**
	 * btn_exit and btn_exit1 to btn_exit3 are four distinct ids despite identical trailing
	 * comments, so each can carry its own text.
	 */
	public static final int btn_exit = R.string.btn_exit;							// exit button text
	public static final int btn_exit1 = R.string.btn_exit1;							// exit button text
	public static final int btn_exit2 = R.string.btn_exit2;							// exit button text
	public static final int btn_exit3 = R.string.btn_exit3;							// exit button text
	/**
	 * close, cancel, ok and retry each have their own id and share nothing with the exit texts.
	 */
	public static final int btn_close = R.string.btn_close;							// close button text
	public static final int btn_cancel = R.string.btn_cancel;						// cancel button text
	public static final int btn_ok = R.string.btn_ok;								// ok button text
	public static final int btn_retry = R.string.btn_retry;							// retry button text
	public static final int check_user_menu = R.string.check_user_menu;				// Check user menu text
	/**
	 * cookie_login, cookie_session and cookie_uid name three separate keywords.
	 * cookie_session_template is kept apart from cookie_session, so the keyword and the template
	 * can change independently.
	 */
	public static final int cookie_login = R.string.cookie_login;					// Cookie keyword for username
	public static final int cookie_session = R.string.cookie_session;				// Cookie keyword for session
	public static final int cookie_session_template = R.string.cookie_session_template;	// Template for session cookie
	public static final int cookie_uid = R.string.cookie_uid;						// Cookie keyword for user id
	/**
	 * Nothing in this class decides when default_about_url applies instead of another URL.
	 */
	public static final int default_about_url = R.string.default_about_url;			// Default about URL
	public static final int developer_name = R.string.developer_name;				// developer name
	/**
	 * The three _pref ids are string resources, so any flag or key they hold is read as text.
	 */
	public static final int disable_font_pref = R.string.disable_font_pref;			// disable font override setting
	public static final int disable_lang_versions_pref = R.string.disable_lang_versions_pref; // disable language versions setting
	public static final int disable_sounds_pref = R.string.disable_sounds_pref;		// disable sounds setting
	/**
	 * Connection problems get a title and message pair here, separate from dialog_error_network
	 * and error_connection, which are ids of their own.
	 */
	public static final int dialog_connection_title = R.string.dialog_connection_title;		// Dialog title for Connection errors
	public static final int dialog_connection_message = R.string.dialog_connection_message;	// Dialog message for Connection errors
	public static final int dialog_error = R.string.dialog_error;					// Dialog title for Error 
	public static final int dialog_error_network = R.string.dialog_error_network;	// Dialog title for Network error 
	/**
	 * dialog_exit, dialog_exit_title and dialog_exit_message are three ids, so the exit title can
	 * differ from the plain dialog_exit text.
	 */
	public static final int dialog_exit = R.string.dialog_exit;						// Dialog title for closing 
	public static final int dialog_exit_title = R.string.dialog_exit_title;			// Dialog title for closing message
	public static final int dialog_exit_message = R.string.dialog_exit_message;		// Dialog message for closing
	/**
	 * The language offer has its own title and message, while dialog_lang_versions_title belongs
	 * to the selection dialog and is a different id.
	 */
	public static final int dialog_lang_offer_version_message = R.string.dialog_lang_offer_version_message; // Dialog message for language versions offer
	public static final int dialog_lang_offer_version_title = R.string.dialog_lang_offer_version_title;		// Dialog title for language versions offer
	public static final int dialog_lang_versions_title = R.string.dialog_lang_versions_title;	// Dialog title for language versions selection
	/**
	 * dialog_loading and dialog_preparing_message are separate texts for the two waiting states.
	 */
	public static final int dialog_loading = R.string.dialog_loading;				// Dialog message for loading information
	public static final int dialog_preparing_message = R.string.dialog_preparing_message; // Dialog message for preparing information
	public static final int dialog_rate_title = R.string.dialog_rate_title;			// Dialog title for rating
	public static final int dialog_rate_message = R.string.dialog_rate_message;		// Dialog message for rating
	public static final int error_connection = R.string.error_connection;			// Error message for Connection error
	/**
	 * exit_dialog_inverse_background is a yes-or-no setting stored as a string, so its value has
	 * to be interpreted from text.
	 */
	public static final int exit_dialog_inverse_background = R.string.exit_dialog_inverse_background;	// Use inverse background for exit dialog
	/**
	 * external_sites and external_url_content each hold a whole list in a single string, so their
	 * entries have to be split out of that text.
	 */
	public static final int external_sites = R.string.external_sites;				// external sites list
	public static final int external_url_content = R.string.external_url_content;	// external contents URL list
	/**
	 * ignore_more_games_redirect is another setting held as text, not as a boolean resource.
	 */
	public static final int ignore_more_games_redirect = R.string.ignore_more_games_redirect;	// Ignore more games redirects
	/**
	 * internal_url, main_url, logout_url, session_url, user_url and payment_url are URLs kept as
	 * resources, so they can change without touching code.
	 */
	public static final int internal_url = R.string.internal_url;					// internal URL
	public static final int main_url = R.string.main_url;							// main loaded URL
	/**
	 * logout_confirm is the confirmation text for logout_url on the next line.
	 */
	public static final int logout_confirm = R.string.logout_confirm;				// Confirmation message for logout link
	public static final int logout_url = R.string.logout_url;						// Logout URL
	/**
	 * These menu_ ids are strings, while DrawableIds has same-named menu_ fields copied from
	 * R.drawable. The names match but the sources differ.
	 */
	public static final int menu_about = R.string.menu_about;						// about menu text
	public static final int menu_exit = R.string.menu_exit;							// exit menu text
	public static final int menu_games = R.string.menu_games;						// More games menu text
	public static final int menu_prefs = R.string.menu_prefs;						// preferences menu text
	public static final int menu_share = R.string.menu_share;						// share menu text
	public static final int menu_purchase = R.string.menu_purchase;					// Purchase menu text
	public static final int menu_home = R.string.menu_home;							// Home menu text
	/**
	 * more_games_base holds several base URLs in one string, while more_games_url holds a single
	 * URL.
	 */
	public static final int more_games_base = R.string.more_games_base;				// more games base URLs
	public static final int more_games_url = R.string.more_games_url;				// more games URL
	public static final int payment_url = R.string.payment_url;						// main payment URL
	public static final int preferences = R.string.preferences;						// preferences title
	public static final int session_url = R.string.session_url;						// session URL
	public static final int share_prompt = R.string.share_prompt;					// Text for share title
	public static final int share_text = R.string.share_text;						// Text for sharing
	/**
	 * The share link is split into share_url and share_url_params, so the base and the parameters
	 * can change separately.
	 */
	public static final int share_url = R.string.share_url;							// Base part of URL for sharing
	public static final int share_url_params = R.string.share_url_params;			// Share URL parameters
	public static final int purchase_title = R.string.purchase_title;				// Purchase title
	/**
	 * purchase_items packs a whole item list into one string, and purchase_other_payments_disabled
	 * is a setting held as text.
	 */
	public static final int purchase_items = R.string.purchase_items;				// purchase items list
	public static final int purchase_other_payments_url = R.string.purchase_other_payments_url;			// URL for options with other payments
	public static final int purchase_other_payments_disabled = R.string.purchase_other_payments_disabled;	// disable payments with other methods
	public static final int user_url = R.string.user_url;							// user information URL
	/**
	 * The three valsarex ids give a service URL and two project ids, the same kind of values that
	 * ValsarexAPI.setup takes as plain strings.
	 */
	public static final int valsarex_url = R.string.valsarex_url;					// ValsaRex service URL
	public static final int valsarex_project_id = R.string.valsarex_project_id;	// ValsaRex service project ID
	public static final int valsarex_regapp_project_id = R.string.valsarex_regapp_project_id;	// ValsaRex service Registered Application project ID

	/**
	 * Notification, referrer and update string resources.
	 */
	public static final int channel_id = R.string.channel_id;						// Channel ID
	/**
	 * These six ids share one heading but cover notification, referrer, update and wallet texts.
	 * The referrer has its EXTRA key and its URL as two separate ids.
	 */
	public static final int default_referrer_extra = R.string.default_referrer_extra;	// Default referrer EXTRA string
	public static final int default_referrer_url = R.string.default_referrer_url;		// Default referrer URL
	public static final int server_apk = R.string.server_apk;						// Server with apk file
	public static final int service_activity = R.string.service_activity;			// Service activity
	public static final int wallet_buy_button_place_holder = R.string.wallet_buy_button_place_holder;	// placeholder for wallet buy button

	/**
	 * Analytics string resources.
	 */
	public static final int appbrain_channel = R.string.appbrain_channel;			// AppBrain channel

	/**
	 * Push messaging string resources.
	 */
	public static final int pm_sender_id = R.string.pm_sender_id;					// Sender ID
	/**
	 * pm_sender_id, pm_endpoint and pm_hub are three separate push messaging settings, all kept as
	 * text.
	 */
	public static final int pm_endpoint = R.string.pm_endpoint;						// endpoint
	public static final int pm_hub = R.string.pm_hub;								// hub

	/**
	 * Alarm string resources.
	 */
	public static final int alarm_messages = R.string.alarm_messages;				// alarm messages

	/**
	 * String resources for toasts.
	 */
	public static final int toast_cache_clean = R.string.toast_cache_clean;			// cache clean toast text
	/**
	 * Each toast has its own id, so texts for connection, exit, purchase and start cases never
	 * share a string.
	 */
	public static final int toast_connection_required = R.string.toast_connection_required;	// connection required toast text
	public static final int toast_exit = R.string.toast_exit;						// exit toast text
	public static final int toast_purchase_delayed = R.string.toast_purchase_delayed;		// purchase delayed toast text
	public static final int toast_purchase_no_session = R.string.toast_purchase_no_session;	// purchase without session toast text
	public static final int toast_start_required = R.string.toast_start_required;			// start required toast text

	/**
	 * String resources for preferences categories.
	 */
	public static final int prefs_category_interface = R.string.prefs_category_interface;
	/**
	 * Two category titles, interface and data, one id each.
	 */
	public static final int prefs_category_data = R.string.prefs_category_data;

	/**
	 * String resources for preferences.
	 */
	public static final int prefs_about_on_exit_summary = R.string.prefs_about_on_exit_summary;
	/**
	 * Each preference pairs a _summary id with a _title id.
	 */
	public static final int prefs_about_on_exit_title = R.string.prefs_about_on_exit_title;

	/**
	 * The cache preferences have three such pairs: clean, enabled and clean_now.
	 */
	public static final int prefs_cache_clean_summary = R.string.prefs_cache_clean_summary;
	public static final int prefs_cache_clean_title = R.string.prefs_cache_clean_title;
	public static final int prefs_cache_enabled_summary = R.string.prefs_cache_enabled_summary;
	public static final int prefs_cache_enabled_title = R.string.prefs_cache_enabled_title;
	public static final int prefs_cache_clean_now_summary = R.string.prefs_cache_clean_now_summary;
	public static final int prefs_cache_clean_now_title = R.string.prefs_cache_clean_now_title;

	public static final int prefs_browser_menu_summary = R.string.prefs_browser_menu_summary;
	public static final int prefs_browser_menu_title = R.string.prefs_browser_menu_title;

	/**
	 * The font size entry breaks the pattern and pairs a _title id with a _dialog_tittle id
	 * instead of a _summary.
	 */
	public static final int prefs_font_size_dialog_tittle = R.string.prefs_font_size_dialog_tittle;
	public static final int prefs_font_size_title = R.string.prefs_font_size_title;

	public static final int prefs_lang_versions_summary = R.string.prefs_lang_versions_summary;
	public static final int prefs_lang_versions_title = R.string.prefs_lang_versions_title;

	public static final int prefs_notify_summary = R.string.prefs_notify_summary;
	public static final int prefs_notify_title = R.string.prefs_notify_title;

	public static final int prefs_sounds_summary = R.string.prefs_sounds_summary;
	public static final int prefs_sounds_title = R.string.prefs_sounds_title;

	/**
	 * String resources for menu items.
	 */
	public static final int main_menu_about = R.string.main_menu_about;				// main menu about text
	/**
	 * The main_menu_ ids are separate from the menu_ ids above, so the two menus can show
	 * different texts.
	 */
	public static final int main_menu_more = R.string.main_menu_more;				// main menu more games text
	public static final int main_menu_play = R.string.main_menu_play;				// main menu play text
	public static final int main_menu_prefs = R.string.main_menu_prefs;				// main menu preferences text
	public static final int main_menu_share = R.string.main_menu_share;				// main menu share text

	/**
	 * String resources for messages.
	 */
	public static final int text_about_author = R.string.text_about_author;			// about dialog author text
	/**
	 * The text_about_ ids include three rating texts: prompt, opinion and accepted.
	 */
	public static final int text_about_back = R.string.text_about_back;				// back button text
	public static final int text_about_developer = R.string.text_about_developer;	// about dialog developer text
	public static final int text_about_opinion = R.string.text_about_opinion;		// rate app opinion text
	public static final int text_about_rate_accepted = R.string.text_about_rate_accepted;	// accepted to rate app text
	public static final int text_about_rate_prompt = R.string.text_about_rate_prompt;		// rate prompt app text
	public static final int text_about_version = R.string.text_about_version;		// about dialog version text

	/**
	 * button_about_back has a separate short variant, button_about_back_short, as its own id.
	 */
	public static final int button_about_back = R.string.button_about_back;			// button for back to app
	public static final int button_about_back_short = R.string.button_about_back_short;	// short button for back to app
	public static final int button_about_exit = R.string.button_about_exit;			// button for exit from app

	/**
	 * Three browser texts: an error, an internal error and a loading message.
	 */
	public static final int text_browser_error = R.string.text_browser_error;		// browser error message
	public static final int text_browser_internal_error = R.string.text_browser_internal_error;	// internal browser error message
	public static final int text_browser_loading = R.string.text_browser_loading;	// browser loading message

	/**
	 * String resources for Google Play Services Client library.
	 */
	public static final int auth_client_needs_enabling_title = R.string.auth_client_needs_enabling_title;
	/**
	 * The auth_client_ ids cover enabling, installation, update, bad version and notification
	 * texts.
	 */
	public static final int auth_client_needs_installation_title = R.string.auth_client_needs_installation_title;
	public static final int auth_client_needs_update_title = R.string.auth_client_needs_update_title;
	public static final int auth_client_play_services_err_notification_msg = R.string.auth_client_play_services_err_notification_msg;
	public static final int auth_client_requested_by_msg = R.string.auth_client_requested_by_msg;
	public static final int auth_client_using_bad_version_title = R.string.auth_client_using_bad_version_title;

	/**
	 * String resources for Google Play Services.
	 */
	public static final int common_google_play_services_enable_button = R.string.common_google_play_services_enable_button;
	/**
	 * The common_google_play_services_ ids come in title, text and button sets per case, such as
	 * enable, install and update. The install text is split into phone and tablet ids.
	 */
	public static final int common_google_play_services_enable_text = R.string.common_google_play_services_enable_text;
	public static final int common_google_play_services_enable_title = R.string.common_google_play_services_enable_title;
	public static final int common_google_play_services_error_notification_requested_by_msg = R.string.common_google_play_services_error_notification_requested_by_msg;
	public static final int common_google_play_services_install_button = R.string.common_google_play_services_install_button;
	public static final int common_google_play_services_install_text_phone = R.string.common_google_play_services_install_text_phone;
	public static final int common_google_play_services_install_text_tablet = R.string.common_google_play_services_install_text_tablet;
	public static final int common_google_play_services_install_title = R.string.common_google_play_services_install_title;
	public static final int common_google_play_services_invalid_account_text = R.string.common_google_play_services_invalid_account_text;
	public static final int common_google_play_services_invalid_account_title = R.string.common_google_play_services_invalid_account_title;
	public static final int common_google_play_services_needs_enabling_title = R.string.common_google_play_services_needs_enabling_title;
	public static final int common_google_play_services_network_error_text = R.string.common_google_play_services_network_error_text;
	public static final int common_google_play_services_network_error_title = R.string.common_google_play_services_network_error_title;
	public static final int common_google_play_services_notification_needs_installation_title = R.string.common_google_play_services_notification_needs_installation_title;
	public static final int common_google_play_services_notification_needs_update_title = R.string.common_google_play_services_notification_needs_update_title;
	public static final int common_google_play_services_notification_ticker = R.string.common_google_play_services_notification_ticker;
	public static final int common_google_play_services_unknown_issue = R.string.common_google_play_services_unknown_issue;
	public static final int common_google_play_services_unsupported_date_text = R.string.common_google_play_services_unsupported_date_text;
	public static final int common_google_play_services_unsupported_text = R.string.common_google_play_services_unsupported_text;
	public static final int common_google_play_services_unsupported_title = R.string.common_google_play_services_unsupported_title;
	public static final int common_google_play_services_update_button = R.string.common_google_play_services_update_button;
	public static final int common_google_play_services_update_text = R.string.common_google_play_services_update_text;
	public static final int common_google_play_services_update_title = R.string.common_google_play_services_update_title;
	public static final int common_signin_button_text = R.string.common_signin_button_text;
	public static final int common_signin_button_text_long = R.string.common_signin_button_text_long;

	/**
	 * Default purchasing activity string resources.
	 */
	public static final int dialog_not_consumed_purchase_title = R.string.dialog_not_consumed_purchase_title;	// warning message
	/**
	 * The not-consumed purchase warning uses a title id and a message id.
	 */
	public static final int dialog_not_consumed_purchase_message = R.string.dialog_not_consumed_purchase_message;

	/**
	 * pa_action_text_last_day and pa_action_text_action are two separate action texts.
	 */
	public static final int pa_action_text_last_day = R.string.pa_action_text_last_day;				// last day action text
	public static final int pa_action_text_action = R.string.pa_action_text_action;					// action text

	/**
	 * These pa_ texts cover busy billing, a setup error, no network, a failed inventory query and
	 * an empty item list.
	 */
	public static final int pa_billing_busy = R.string.pa_billing_busy;								// message that in-app sevice is busy
	public static final int pa_setup_error = R.string.pa_setup_error;								// message for uesr that in-app billing is unavailable
	public static final int pa_toast_nonetwork = R.string.pa_toast_nonetwork;						// no internet connection toast
	public static final int pa_query_inventory_error = R.string.pa_query_inventory_error;			// message for uesr that in-app billing items quire failed
	public static final int pa_empty_items_list = R.string.pa_empty_items_list;						// message that items list is empty

	/**
	 * One general purchase error text plus three specific ones: cancelled, owned and unavailable.
	 */
	public static final int pa_common_purchase_error = R.string.pa_common_purchase_error;			// message for common purchase errors
	public static final int pa_purchase_cancelled_error = R.string.pa_purchase_cancelled_error;		// message for purchase cancelled
	public static final int pa_purchase_owned_error = R.string.pa_purchase_owned_error;				// message for already purchased error
	public static final int pa_purchase_unavailable_error = R.string.pa_purchase_unavailable_error;	// message for purchase unavailable error

	/**
	 * The notification dialog title, the notification error and the purchase success text are
	 * three separate ids.
	 */
	public static final int pa_notify_dialog_title = R.string.pa_notify_dialog_title;				// message for notification dialog
	public static final int pa_notify_error = R.string.pa_notify_error;								// message for notification error
	public static final int pa_purchase_success = R.string.pa_purchase_success;						// message for purchase success

	public static final int pa_button_other_methods = R.string.pa_button_other_methods;				// other payment method button text
	public static final int pa_button_other_methods_disabled = R.string.pa_button_other_methods_disabled;
	/**
	 * The three pa_color_ ids hold color codes as strings rather than color resources, so the text
	 * has to be parsed into a color value.
	 */
	public static final int pa_color_action1 = R.string.pa_color_action1;							// color code for PA action 1 text
	public static final int pa_color_action2 = R.string.pa_color_action2;							// color code for PA action 2 text
	public static final int pa_color_item_subtitle = R.string.pa_color_item_subtitle;				// color code for PA item subtitle text
	public static final int pa_progress_wait = R.string.pa_progress_wait;							// please wait message
	public static final int pa_text_safe_purchases = R.string.pa_text_safe_purchases;				// safe purchases message
}
