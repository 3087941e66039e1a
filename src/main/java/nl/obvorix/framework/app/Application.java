package nl.obvorix.framework.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

import nl.obvorix.framework.app.fragments.FragmentActivity;
import nl.obvorix.framework.app.helper.IGoogleAnalyticsHelper;
import nl.obvorix.framework.app.helper.NullGoogleAnalyticsHelper;
import nl.obvorix.framework.cache.lazy.LazyCacheManager;
import nl.obvorix.framework.cache.object.ObjectCacheManager;
import nl.obvorix.framework.database.Database;
import nl.obvorix.framework.database.Factory;
import nl.obvorix.framework.database.FrameworkDb;
import nl.obvorix.framework.database.Model;
import nl.obvorix.framework.net.ConnectionManager;
import nl.obvorix.framework.os.event.EventManager;
import nl.obvorix.framework.prediction.PredictionDb;
import nl.obvorix.framework.prediction.path.IPathFactory;
import nl.obvorix.framework.prediction.path.PathPrediction;
import nl.obvorix.framework.threading.BackgroundManager;

/**
 * 
 * This class extends the default Application of Android. Please extend this class if
 * you would like to make use of the application wide managers
 */

@SuppressWarnings("rawtypes")
public abstract class Application extends android.app.Application
{
	public static final String FRAMEWORK_VERSION = "1.1.3";

	/** The id of the google analytics account used by the application */
	protected static String ANALYTICS_KEY = "UA-00000000-0";

	/** The interval for dispatching analytics to google */
	protected static int ANALYTICS_DISPATCH_INTERVAL = 20;

	/** Enable/Disable google analytics */
	protected static boolean ANALYTICS_ENABLED = false;

	/** Enable/Disable debug mode for google analytics (prints debug messages) */
	protected static boolean ANALYTICS_DEBUG_MODE = false;

	protected static boolean DEBUG_MODE_DATABASE_ENABLED = false;

	private static boolean DEBUG_MODE_ENABLED = false;

	protected static boolean DEBUG_MODE_THREADING_ENABLED = false;

	protected static boolean DEBUG_MODE_URL_ENABLED = false;

	/**
	 * The manager that regulates multithreading on the main (UI) thread and background threads
	 */
	protected BackgroundManager BACKGROUND_MANAGER = null;

	/**
	 * The currently active activity of the application
	 */
	protected android.app.Activity APPLICATION_ACITIVITY = null;

	/**
	 * Static to the Application class itself
	 */
	protected Application APPLICATION = null;

	/**
	 * Contains cached objects that are not destroyed by onResume/onPause events
	 */
	protected LazyCacheManager CACHE_MANAGER = null;

	/**
	 * The memory cache limit is 2097152 bytes, which is 2 MiB; the file cache limit below is
	 * 5242880 bytes, which is 5 MiB.
	 */
	protected static int CACHE_MANAGER_DEFAULT_MEMORY_CACHE_LIMIT = 2097152;

	protected static int CACHE_MANAGER_DEFAULT_FILE_CACHE_LIMIT = 5242880;

	private volatile Boolean isCacheManagerLoaded;

	/**
	 * Contains all used databases of the application
	 */
	protected Map<String, Database> DATABASES = null;

	private static Application instance;

	public static final int NO_INTERNET_CONNECTION_DIALOG_TIMEOUT = 10000;

	public Application()
	{
		super();
		// Every static getter reads this field, so none may be used before the application object
		// exists.
		instance = this;
	}

	public static Context getContext()
	{
		return instance.getApplicationContext();
	}

	@Override
	public void onCreate()
	{
		this.isCacheManagerLoaded = false;

		// The BackgroundManager is created before anything else, because loaders queue tasks on
		// it.
		this.BACKGROUND_MANAGER = new BackgroundManager(1, 3, 2, 1, 1);

		EventManager.getInstance();

		this.OBJECT_CACHE_MANAGER = new ObjectCacheManager<String>();

		this.DATABASES = new HashMap<String, Database>();

		this.APPLICATION = this;

		// make sure the ConnectionManager class is loaded (so testing for internet connection using the
		// ConnectionManager
		// can be done in a non-intensive way
		ConnectionManager.getInstance();

		super.onCreate();
		try
		{
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			// A missing label resource is only logged; loadLabel below then takes a label written
			// out in the manifest, or the package name.
			if (pInfo.applicationInfo.labelRes == 0)
				try
				{
					throw new Exception(
							"android:label does not exist your application AndroidManifest.xml!");
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			this.applicationName = pInfo.applicationInfo.loadLabel(getPackageManager()).toString();
			this.applicationVersionName = pInfo.versionName;
			this.applicationCodeVersion = pInfo.versionCode;

			// Debug mode follows the manifest debuggable flag, not the DEBUG_MODE constants.
			DEBUG_MODE_ENABLED = ((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
	}

	private String applicationName;

	private String applicationVersionName;

	private int applicationCodeVersion;

	private ObjectCacheManager<String> OBJECT_CACHE_MANAGER;

	private PathPrediction PATH_PREDICTION;
	protected final void setPathPredictionFactory(IPathFactory factory)
	{
		PATH_PREDICTION_FACTORY = factory;
	}
	private IPathFactory PATH_PREDICTION_FACTORY;
	
	/**
	 * Created lazily on first use; setPathPredictionFactory must be called before this, or it
	 * throws.
	 */
	public final static PathPrediction getPathPrediction()
	{
		if (instance.PATH_PREDICTION_FACTORY == null)
			throw new IllegalStateException("No path factory has been provided!");

		if (instance.PATH_PREDICTION == null)
			instance.PATH_PREDICTION = new PathPrediction(instance.PATH_PREDICTION_FACTORY);
		return instance.PATH_PREDICTION;
	}

	public final static BackgroundManager getBackgroundManager()
	{
		return instance.BACKGROUND_MANAGER;
	}

	public final static ObjectCacheManager<String> getObjectCacheManager()
	{
		return instance.OBJECT_CACHE_MANAGER;
	}

	public final static LazyCacheManager getLazyCacheManager()
	{
		// The lock is the application itself. The null check inside stops a second creation, and
		// the volatile flag is set after the manager, so a reader that sees it true sees the manager.
		if (instance.isCacheManagerLoaded == false)
		{
			synchronized (instance)
			{
				if (instance.CACHE_MANAGER == null)
				{
					instance.CACHE_MANAGER = new LazyCacheManager(CACHE_MANAGER_DEFAULT_MEMORY_CACHE_LIMIT,
							1000, CACHE_MANAGER_DEFAULT_FILE_CACHE_LIMIT);

					instance.isCacheManagerLoaded = true;
				}
			}

		}
		return instance.CACHE_MANAGER;

	}

	public final static Database getDatabase(String id)
	{
		return instance.DATABASES.get(id);
	}

	public final static <FACTORY extends Factory<? extends Model>> FACTORY getFactory(String id,
			int factoryObjectId)
	{
		// Throws NullPointerException when no database is registered under id.
		return instance.DATABASES.get(id).getFactory(factoryObjectId);
	}

	public static void addDatabase(Database database)
	{
		// Databases are keyed by name, so a second database with the same name replaces the first.
		instance.DATABASES.put(database.getDatabaseName(), database);
	}

	/**
	 * Runs once, on the first startedNewActivity, so getActivity is the activity just set.
	 */
	protected void createDatabases()
	{
		Database database = new FrameworkDb(getActivity());
		instance.DATABASES.put(database.getDatabaseName(), database);

		database = new PredictionDb(1, getActivity());
		instance.DATABASES.put(database.getDatabaseName(), database);
	}

	public final static android.app.Activity getActivity()
	{
		return instance.APPLICATION_ACITIVITY;
	}
	
	private boolean firstTimeStartingUp = false;
	private boolean needToDefineDatabase = true;

	public final static IGoogleAnalyticsHelper getGoogleAnalyticsHelper()
	{
		// Returns a no-op helper when the current activity is null or not one of the framework
		// activity types.
		return instance.APPLICATION_ACITIVITY instanceof Activity ? (Activity) instance.APPLICATION_ACITIVITY
				: instance.APPLICATION_ACITIVITY instanceof FragmentActivity ? (FragmentActivity) instance.APPLICATION_ACITIVITY
						: new NullGoogleAnalyticsHelper();
	}

	/**
	 * Set the new activity as the central point of the application.
	 * 
	 * @param activity
	 */
	public static void startedNewActivity(android.app.Activity activity)
	{
		instance.APPLICATION_ACITIVITY = activity;
		// Databases are created lazily here, because they need an activity and none exists in
		// onCreate.
		if(instance.needToDefineDatabase)
		{
			instance.APPLICATION.createDatabases();
			instance.needToDefineDatabase = false;
		}
	}
	
	public static void stoppedActivity()
	{
		instance.APPLICATION_ACITIVITY = null;
	}

	/**
	 * Helper function to initialize the application in this background thread.
	 * 
	 * @param activity
	 */
	public static void initInBackground(android.app.Activity activity)
	{
		// This sets the current activity without creating the databases.
		instance.APPLICATION_ACITIVITY = activity;
	}

	@Override
	public void onTerminate()
	{
		this.BACKGROUND_MANAGER = null;
		this.APPLICATION_ACITIVITY = null;
		this.DATABASES = null;
		if (this.CACHE_MANAGER != null)
			this.CACHE_MANAGER.clearMemCache();
		this.CACHE_MANAGER = null;
		super.onTerminate();
	}

	public static int getGoogleAnalyticsDispatchInterval()
	{
		return ANALYTICS_DISPATCH_INTERVAL;
	}
	
	public static void setFirstTimeStartingUp(boolean firstTimeStartingUp)
	{
		instance.firstTimeStartingUp = firstTimeStartingUp;
	}
	
	public static boolean isFirstTimeStartingUp()
	{
		return instance.firstTimeStartingUp;
	}
	
	public static SharedPreferences getGlobalSavedValues()
	{
		// This store is separate from the "preferences" file used by getPreferences.
		return instance.getSharedPreferences("application", Activity.MODE_PRIVATE);
	}

	public static SharedPreferences.Editor getGlobalSavedValuesEditor()
	{
		SharedPreferences pref = getGlobalSavedValues();
		return pref.edit();
	}
	
	public static SharedPreferences getPreferences()
	{
		return instance.getSharedPreferences("preferences", Activity.MODE_PRIVATE);
	}

	public static SharedPreferences.Editor getPreferencesEditor()
	{
		SharedPreferences pref = getPreferences();
		return pref.edit();
	}
	
	public static boolean isAnalyticsEnabled()
	{
		return ANALYTICS_ENABLED;
	}
	
	public static boolean isAnalyticsDebugEnabled()
	{
		return ANALYTICS_DEBUG_MODE;
	}

	public static String getAnalyticsKey()
	{
		return ANALYTICS_KEY;
	}

	public static String getApplicationName()
	{
		return instance.applicationName;
	}

	public static String getApplicationVersionName()
	{
		return instance.applicationVersionName;
	}

	public static int getApplicationCodeVersion()
	{
		return instance.applicationCodeVersion;
	}

	public static boolean isDebugModeDatabaseEnabled()
	{
		return DEBUG_MODE_DATABASE_ENABLED;
	}

	public static boolean isDebugModeUrlEnabled()
	{
		return DEBUG_MODE_URL_ENABLED;
	}

	public static boolean isDebugModeThreadingEnabled()
	{
		return DEBUG_MODE_THREADING_ENABLED;
	}
	
	public static boolean isDebugModeEnabled()
	{
		return DEBUG_MODE_ENABLED;
	}

	public static String getLocalLanguageCode()
	{
		return instance.getResources().getConfiguration().locale.getLanguage();
	}
}
