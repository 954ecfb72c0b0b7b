package com.seldaria.anwriter.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.seldaria.anwriter.EditorSettings;
import com.seldaria.anwriter.regex.LicensePolicy;
import com.seldaria.anwriter.regex.LicenseCheckerCallback;
import com.seldaria.anwriter.regex.LicenseChecker;
import com.seldaria.anwriter.regex.LicenseObfuscator;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

/**
 * Stores a themed set of editor settings (the pro version uses a slightly different default color set for the text editors).
 *
 */
public class ThemedEditorSettings extends EditorSettings {
	/**
	 * Titles of the supported file types
	 */
	protected static int[] proTitleResIds = new int[] {
		com.seldaria.anwriter.pro.R.string.title_text,
		com.seldaria.anwriter.pro.R.string.title_html,
		com.seldaria.anwriter.pro.R.string.title_xml,
		com.seldaria.anwriter.pro.R.string.title_css,
		com.seldaria.anwriter.pro.R.string.title_js,
		com.seldaria.anwriter.pro.R.string.title_php,
		com.seldaria.anwriter.pro.R.string.title_java,
		com.seldaria.anwriter.pro.R.string.title_sql,
		com.seldaria.anwriter.pro.R.string.title_latex,
		com.seldaria.anwriter.pro.R.string.title_json,
		com.seldaria.anwriter.pro.R.string.title_cpp,
		com.seldaria.anwriter.pro.R.string.title_python
	};
	
	/**
	 * Raw ids of the syntax definitions of the supported file types
	 */
	protected static int[] syntaxResIds = new int[] {
		com.seldaria.anwriter.pro.R.raw.syntax_text,
		com.seldaria.anwriter.pro.R.raw.syntax_html,
		com.seldaria.anwriter.pro.R.raw.syntax_xml,
		com.seldaria.anwriter.pro.R.raw.syntax_css,
		com.seldaria.anwriter.pro.R.raw.syntax_js,
		com.seldaria.anwriter.pro.R.raw.syntax_php,
		com.seldaria.anwriter.pro.R.raw.syntax_java,
		com.seldaria.anwriter.pro.R.raw.syntax_sql,
		com.seldaria.anwriter.pro.R.raw.syntax_latex,
		com.seldaria.anwriter.pro.R.raw.syntax_json,
		com.seldaria.anwriter.pro.R.raw.syntax_cpp,
		com.seldaria.anwriter.pro.R.raw.syntax_python
	};
	
	/**
	 * The supported file type extensions
	 */
	protected static String[][] proFileExtensions = new String[][] {
		{"txt"}, {"html"}, {"xml"}, {"css"}, {"js"},
		{"php"}, {"java"}, {"sql"}, {"tex"}, {"json"}, {"c"}, {"py"}
	};

	/**
	 * Handler used to refresh the completions
	 */
	private Handler completionsHandler;
	
	/**
	 * Handler used to invalidate the text editor
	 */
	Handler invalidateHandler;

	/**
	 * Callback object passed when the status of the license checking is changed
	 */
	private LicenseCheckerCallback progressListener;
		
	/**
	 * Contains the progress in the license checking
	 */
	int progress;
	
    /**
     * The license checker to use in the various license checking proccedures.
     */
    private LicenseChecker licenseChecker;
    
	/**
	 * Constructor
	 * @param settingsPrefs Preferences to use
	 * @param applicationContext Context of the application
	 */
	public ThemedEditorSettings(SharedPreferences settingsPrefs,
			Context applicationContext) {
		// The super constructor runs first; the pro colors and icons are applied only afterwards
		// in onCreate, so they replace the base defaults.
		super(settingsPrefs, applicationContext);
		this.isPro = true;
		// onCreate must run before the overrides are copied, or the theme defaults it sets would
		// overwrite the user's stored colors.
		onCreate();

		// Copy the stored color overrides into the color tables
		Map[] colorMaps = loadColorMaps();
		colorMaps[0].keySet().iterator();
		// Map i targets colorSets[i]. Keys outside the table bounds are skipped, so a stored index
		// 15 for a 12-entry set is ignored rather than throwing.
		for (int i = 0; i < colorMaps.length; i++) {
			for (Iterator keyIterator = colorMaps[i].keySet().iterator(); keyIterator.hasNext();) {
				Integer key = (Integer) keyIterator.next();
				if (i < this.colorSets.length && key.intValue() >= 0 && key.intValue() < this.colorSets[i].length) {
					this.colorSets[i][key.intValue()] = (Integer) colorMaps[i].get(key);
				}
			}
		}
	}

	/**
	 * Restarts the license check
	 */
	@Override
	public void onPause() {		
		// ANDROID_ID ties the policy's stored state to this device and package.
		String deviceId = Settings.Secure.getString(context.getContentResolver(),
			Settings.Secure.ANDROID_ID);

		// A fresh callback and checker are built on every pause; the previous checker reference is
		// dropped.
		this.progressListener = new StatusCallback(this);
		
		this.licenseChecker = new LicenseChecker(this.context, new LicensePolicy(this.context, 
			new LicenseObfuscator(this.keyBytes, 
				this.context.getPackageName(), deviceId)), 
				"BASE64_PUBLIC_KEY_PLACEHOLDER");
			
		this.licenseChecker.startCheck(this.progressListener);
	}

	/**
	 * Sets the theme colors and icons
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		// In the light theme, the "black" and "dark" fields hold light grays, such as 220,220,220,
		// so field names describe roles, not actual shades.
		if (lightTheme) {
			Log.v("anwriter theme", "Set dark gray as foreground");

			this.defaultIndex = Color.rgb(20, 20, 20);
			this.colorBlack = Color.WHITE;
			this.colorGrayDark = Color.rgb(200, 200, 200);
			this.colorWhite = Color.WHITE;
			this.colorDark = Color.rgb(220, 220, 220);
			this.colorMedium = Color.rgb(220, 220, 220);
			this.colorDarker = Color.rgb(240, 240, 240);
			this.colorDefault = Color.rgb(180, 180, 180);
			// Each theme uses a matching icon set, dark icons for the light theme.
			this.iconOverflow = com.seldaria.anwriter.pro.R.drawable.ic_action_overflow_dark;
			this.iconPlay = com.seldaria.anwriter.pro.R.drawable.ic_action_play_dark;
			this.iconSwap = com.seldaria.anwriter.pro.R.drawable.ic_swap_horiz_circle_dark;
		} else {
			this.defaultIndex = Color.WHITE;
			this.colorBlack = Color.BLACK;
			this.colorGrayDark = Color.rgb(50, 50, 50);
			this.colorWhite = Color.WHITE;
			this.colorDark = Color.rgb(30, 30, 30);
			this.colorMedium = Color.rgb(40, 40, 40);
			this.colorDarker = Color.rgb(10, 10, 10);
			this.colorDefault = Color.DKGRAY;
			this.iconOverflow = com.seldaria.anwriter.pro.R.drawable.ic_action_overflow;
			this.iconPlay = com.seldaria.anwriter.pro.R.drawable.ic_action_play;
			this.iconSwap = com.seldaria.anwriter.pro.R.drawable.ic_swap_horiz_circle;
		}
	}
	
	/**
	 * Adds the readable secondary storage directories
	 */
	@Override
	protected void onInit() {
		
		// SECONDARY_STORAGE may list several paths joined by ':', for example "/mnt/a:/mnt/b",
		// which yields two candidates.
		String secondaryStorageDirs = System.getenv("SECONDARY_STORAGE");
		if (secondaryStorageDirs != null) {
			String[] dirSplit = secondaryStorageDirs.split(":");
			
			for (int i = 0; i < dirSplit.length; i++) {
				File sdDir = new File(dirSplit[i]);
				// Only existing, readable directories are added; missing or unmounted entries are
				// dropped silently.
				if (sdDir.exists() && sdDir.isDirectory() && sdDir.canRead()) {
					this.extraDirs.add(dirSplit[i]);
				}
			}
		}
	}

	/**
	 * Sets the supported file types and handlers and starts the license check
	 */
	@Override
	protected void onConfigure() {
		// These three tables are parallel: index i in titles, syntax ids and extensions describes
		// the same file type, so their order and length must match.
		this.titleResIds = ThemedEditorSettings.proTitleResIds;
		this.syntaxRawIds = ThemedEditorSettings.syntaxResIds;
		this.fileExtensions = ThemedEditorSettings.proFileExtensions;

		// The handlers are created here, before the license check starts, because StatusCallback
		// posts to invalidateHandler.
		this.completionsHandler = new CompletionsRefreshHandler(this);
		this.invalidateHandler = new EditorInvalidateHandler(this);
		
		String deviceId = Settings.Secure.getString(context.getContentResolver(),
			Settings.Secure.ANDROID_ID);

		this.progressListener = new StatusCallback(this);
		
		this.licenseChecker = new LicenseChecker(this.context, new LicensePolicy(this.context, 
			new LicenseObfuscator(this.keyBytes, 
				this.context.getPackageName(), deviceId)), 
			"BASE64_PUBLIC_KEY_PLACEHOLDER");
			
		this.licenseChecker.startCheck(this.progressListener);
	}
	

}
