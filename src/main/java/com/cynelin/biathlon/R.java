package com.cynelin.biathlon;

/**
 * Resource identifiers of the project, grouped by resource type.
 */
public final class R {

	private R() {}

	/**
	 * Wrapper class for the project's color resources.
	 */
	public static final class color {
		public static int black = 2131034142;
		public static int blue = 2131034143;
		public static int green = 2131034160;
		public static int purple = 2131034185;

		private color() {}
	}

	/**
	 * Wrapper class for the project's style resources.
	 */
	public static final class style {
		public static int AppTheme1x = 2131558405;
		public static int AppToolbar = 2131558406;
		public static int SplashTheme = 2131558589;

		private style() {}
	}

	/**
	 * Wrapper class for the project's drawable resources.
	 */
	public static final class drawable {
		public static int background = 2131165268;
		public static int button_border = 2131165269;
		public static int ic_launcher = 2131165270;
		public static int logo = 2131165271;

		private drawable() {}
	}

	/**
	 * Wrapper class for the project's id resources.
	 */
	public static final class id {
		public static int BtnCancel = 2131230721;
		public static int BtnDatabaseReport = 2131230722;
		public static int BtnDeleteFile = 2131230723;
		public static int BtnDeleteUser = 2131230724;
		public static int BtnLoadFile = 2131230725;
		public static int BtnReport = 2131230726;
		public static int BtnSelectUser = 2131230727;
		public static int LvList = 2131230730;
		public static int activity_user = 2131230758;
		public static int buttonAddUser = 2131230778;
		public static int buttonAnalyze = 2131230779;
		public static int buttonAzure = 2131230780;
		public static int buttonHundred = 2131230781;
		public static int buttonLinkUpdate = 2131230782;
		public static int buttonLoad = 2131230783;
		public static int buttonLogin = 2131230784;
		public static int buttonMeasureReport = 2131230785;
		public static int buttonRecord = 2131230787;
		public static int buttonResetGraphSeeking = 2131230788;
		public static int buttonSave = 2131230789;
		public static int buttonSeekBarSingleNext = 2131230790;
		public static int buttonSeekBarSinglePrev = 2131230791;
		public static int buttonState = 2131230792;
		public static int buttonZero = 2131230793;
		public static int checkBox = 2131230800;
		public static int checkboxDatabaseShowTrash = 2131230802;
		public static int connection_state = 2131230807;
		public static int data_value = 2131230813;
		public static int demo = 2131230819;
		public static int device_address = 2131230821;
		public static int device_name = 2131230822;
		public static int device_rssi = 2131230823;
		public static int file_activity_item = 2131230842;
		public static int file_description = 2131230843;
		public static int file_name = 2131230844;
		public static int file_savedate = 2131230845;
		public static int gatt_services_list = 2131230851;
		public static int gl = 2131230852;
		public static int heartrate_value = 2131230859;
		public static int imageChart = 2131230869;
		public static int imageView = 2131230870;
		public static int label_time = 2131230876;
		public static int layoutMeasureTop1 = 2131230878;
		public static int layoutMeasureTop2 = 2131230879;
		public static int layoutMeasureTopAnalyze = 2131230880;
		public static int layoutMeasureTopAnalyze1 = 2131230881;
		public static int layoutMeasureTopAnalyze2 = 2131230882;
		public static int layoutMeasureTopAnalyze3 = 2131230883;
		public static int layoutMeasurement = 2131230884;
		public static int listViewFiles = 2131230890;
		public static int listViewUsers = 2131230891;
		public static int listview_devices = 2131230893;
		public static int menu_connect = 2131230894;
		public static int menu_disconnect = 2131230895;
		public static int menu_option = 2131230896;
		public static int menu_option_database = 2131230897;
		public static int menu_refresh = 2131230898;
		public static int menu_scan = 2131230899;
		public static int menu_settings = 2131230900;
		public static int menu_stop = 2131230901;
		public static int modes = 2131230904;
		public static int name = 2131230907;
		public static int seek = 2131230947;
		public static int seekBar = 2131230948;
		public static int seekBarFilterCutoffFrequency = 2131230949;
		public static int seekBarSingle = 2131230950;
		public static int spinnerUsers = 2131230958;
		public static int text = 2131230980;
		public static int textDescription = 2131230982;
		public static int textView = 2131230985;
		public static int user_activity_item = 2131230999;
		public static int user_firstname_add = 2131231000;
		public static int user_id = 2131231001;
		public static int user_lastname_add = 2131231002;
		public static int user_name = 2131231003;
		public static int uuid = 2131231004;

		private id() {}
	}

	/**
	 * Wrapper class for the project's layout resources.
	 */
	public static final class layout {
		public static int actionbar_indeterminate_progress = 2131361820;
		public static int activity_file_item = 2131361821;
		public static int activity_open_file = 2131361822;
		public static int activity_user = 2131361823;
		public static int activity_user_item = 2131361824;
		public static int demo_opengl = 2131361825;
		public static int gatt_services_characteristics = 2131361826;
		public static int listitem_characteristic = 2131361827;
		public static int listitem_device = 2131361828;
		public static int listitem_service = 2131361829;
		public static int main = 2131361830;
		public static int measure = 2131361831;
		public static int scanner = 2131361838;

		private layout() {}
	}

	/**
	 * Wrapper class for the project's menu resources.
	 */
	public static final class menu {
		public static int gatt_scan = 2131427328;
		public static int gatt_services = 2131427329;
		public static int menu_options_database = 2131427330;

		private menu() {}
	}

	/**
	 * Wrapper class for the project's string resources.
	 */
	public static final class string {
		public static int BtnDatabaseReport = 2131492864;
		public static int action_demo = 2131492904;
		public static int app_name = 2131492905;
		public static int ble_not_supported = 2131492906;
		public static int buttonBack = 2131492907;
		public static int buttonStartUpdate = 2131492908;
		public static int checkboxDatabaseShowTrash = 2131492909;
		public static int connected = 2131492910;
		public static int directory_not_created = 2131492911;
		public static int disconnected = 2131492912;
		public static int error_bluetooth_not_supported = 2131492913;
		public static int file_fa_icon_bluetooth = 2131492914;
		public static int file_fa_icon_chart = 2131492915;
		public static int file_fa_icon_database = 2131492916;
		public static int file_fa_icon_open = 2131492917;
		public static int file_fa_icon_pause = 2131492918;
		public static int file_fa_icon_pdf = 2131492919;
		public static int file_fa_icon_record = 2131492920;
		public static int file_fa_icon_save = 2131492921;
		public static int file_fa_icon_trash = 2131492922;
		public static int file_fa_icon_user_database = 2131492923;
		public static int file_fa_icon_wrench = 2131492924;
		public static int file_not_exists = 2131492925;
		public static int labelNachname = 2131492926;
		public static int labelVorname = 2131492927;
		public static int label_data = 2131492928;
		public static int label_device_address = 2131492929;
		public static int label_heartrate = 2131492930;
		public static int label_services = 2131492931;
		public static int label_state = 2131492932;
		public static int menu_connect = 2131492933;
		public static int menu_disconnect = 2131492934;
		public static int menu_option = 2131492935;
		public static int menu_scan = 2131492936;
		public static int menu_settings = 2131492937;
		public static int menu_stop = 2131492938;
		public static int no_data = 2131492939;
		public static int preference_playsound = 2131492940;
		public static int preference_playsound_level = 2131492941;
		public static int preference_playsound_level_sub = 2131492942;
		public static int preference_playsound_level_value = 2131492943;
		public static int preference_playsound_sub = 2131492944;
		public static int preference_show_lines_accelerometer = 2131492945;
		public static int preference_show_lines_online = 2131492946;
		public static int preference_timewindow = 2131492947;
		public static int preference_timewindow_sub = 2131492948;
		public static int preference_value_filter_butterworth = 2131492949;
		public static int report_error_1 = 2131492950;
		public static int report_generation_caption1 = 2131492951;
		public static int report_generation_caption2 = 2131492952;
		public static int report_internet_error = 2131492953;
		public static int title_activity_open_file = 2131492956;
		public static int title_demo_accelerometer = 2131492957;
		public static int title_demo_gyroscope = 2131492958;
		public static int title_demo_heartrate = 2131492959;
		public static int title_devices = 2131492960;
		public static int unknown_characteristic = 2131492961;
		public static int unknown_device = 2131492962;
		public static int unknown_service = 2131492963;
		public static int user_fa_icon_check = 2131492964;
		public static int user_fa_icon_plus = 2131492965;
		public static int user_fa_icon_remove = 2131492966;
		public static int user_uncomplete = 2131492967;

		private string() {}
	}

	/**
	 * Wrapper class for the project's array resources.
	 */
	public static final class array {
		public static int androidcolors = 2130837504;
		public static int listArray = 2130837505;
		public static int listLanguages = 2130837506;
		public static int listLanguagesCode = 2130837507;
		public static int listTeams = 2130837508;
		public static int listTeamsCode = 2130837509;
		public static int listValues = 2130837510;
		public static int listValuesButterworthCutoff = 2130837511;
		public static int listValuesDrawlinesOnline = 2130837512;
		public static int listValuesDrawlinesOnlineX = 2130837513;
		public static int listValuesOptionsTimeWindow = 2130837514;
		public static int listValuesOptionsTimeWindowFloat = 2130837515;

		private array() {}
	}

	/**
	 * Wrapper class for the project's xml resources.
	 */
	public static final class xml {
		public static int file_paths = 2131689472;
		public static int optionsapp = 2131689473;
		public static int optionsdatabase = 2131689474;
		public static int preferences = 2131689475;

		private xml() {}
	}

}
