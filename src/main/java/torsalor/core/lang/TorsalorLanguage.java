package torsalor.core.lang;

/** Texts the framework and app show; English, partly replaced by the system's own translations in TorsalorLanguageInterface.init. */
public class TorsalorLanguage {

	public static String ACTION_BACK = "Back";
	public static String ACTION_COPY = "Copy";
	public static String ACTION_DELETE = "Delete";
	public static String ACTION_FORWARD = "Forward";
	public static String ACTION_NEWFOLDER = "New folder";
	public static String ACTION_NEWWINDOW = "New window";
	public static String ACTION_OPEN = "Open";
	public static String ACTION_SAVE = "Save";
	public static String ACTION_SELECT_ALL = "Select all";
	public static String ACTION_SETUP = "Settings";
	public static String ACTION_SHARE = "Share";
	public static String ACTION_UNSELECT_ALL = "Unselect all";
	public static String ACTION_VIEW = "View";

	public static String TITLE_ALERT = "Alert";
	public static String TITLE_CONFIRM = "Confirm";
	public static String TITLE_ERROR = "Error";

	public static String MESSAGE_NEW_FOLDER_NAME = "Name of the new folder:";
	public static String MESSAGE_WEAK_NETWORK = "The network is weak or unavailable. Please try again later.";

	public static String PROGRESS_DOWNLOAD = "Downloading ";
	public static String PROGRESS_ONGOING = "Processing... ";
	public static String PROGRESS_REFRESH_FINISH = "Refresh finished.";
	public static String PROGRESS_UPLOAD = "Uploading";

	/** Index 0 male, 1 female. */
	public static String[] SEXES = { "Male", "Female" };

	/** Index 0 starts on January 20 (Aquarius), then one sign per month. */
	public static String[] STARS = { "Aquarius", "Pisces", "Aries", "Taurus", "Gemini", "Cancer", "Leo", "Virgo", "Libra", "Scorpio", "Sagittarius", "Capricorn" };

	/** Rows of {region, country...}; COUNTRIES[0][1] is the default and the last of row 0 is "Other". */
	public static String[][] COUNTRIES = {
		{ "Asia", "China", "India", "Japan", "Singapore", "South Korea", "Thailand", "Other" },
		{ "Europe", "France", "Germany", "Italy", "Spain", "United Kingdom" },
		{ "America", "Brazil", "Canada", "Mexico", "United States" },
		{ "Oceania", "Australia", "New Zealand" },
		{ "Africa", "Egypt", "Kenya", "South Africa" }
	};

	/** Rows of {province, city...}; names hold no spaces ("province city" is split on a space). CITIES[0][4] is the default city. */
	public static String[][] CITIES = {
		{ "Beijing", "Dongcheng", "Xicheng", "Chaoyang", "Haidian", "Fengtai" },
		{ "Shanghai", "Huangpu", "Xuhui", "Jing'an", "Pudong", "Minhang" },
		{ "Guangdong", "Guangzhou", "Shenzhen", "Zhuhai", "Foshan", "Dongguan", "Shantou" },
		{ "Zhejiang", "Hangzhou", "Ningbo", "Wenzhou", "Shaoxing", "Jiaxing" },
		{ "Jiangsu", "Nanjing", "Suzhou", "Wuxi", "Changzhou", "Yangzhou" },
		{ "Sichuan", "Chengdu", "Mianyang", "Leshan", "Yibin" },
		{ "Hubei", "Wuhan", "Yichang", "Xiangyang", "Jingzhou" },
		{ "Shandong", "Jinan", "Qingdao", "Yantai", "Weifang" },
		{ "Other", "Other" }
	};
}
