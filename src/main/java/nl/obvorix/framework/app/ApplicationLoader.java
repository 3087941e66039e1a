/*
 * Splash-style activity that, on each resume, queues one background task which hands itself to
 * Application, runs the subclass's load(), preloads view field mappings and then sleeps until at
 * least minLoadTime ms have passed since onCreate. When the task completes, its post-execute
 * callback starts the activity class given to the constructor and finishes this one. onCreate also
 * records whether this is the first launch by reading and clearing a flag in the
 * "framework_general" preferences.
 */
package nl.obvorix.framework.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import nl.obvorix.framework.threading.CustomRunnable;
import nl.obvorix.framework.threading.CustomRunnableResponse;
import nl.obvorix.framework.util.debug.Debug;
import nl.obvorix.framework.view.viewmap.ViewMapper;

/**
 * 
 * Base class that specifies how the ApplicationLoader loads 
 * The call order is:
 * onCreate() 		onResume() 		load()				preloadMapTo() 			startApplication()
 * 
 * This activity can be used as a Splash Screen
 * 
 *
 */
public abstract class ApplicationLoader extends Activity{

	/**
	 * Wall-clock time at onCreate; timeLeft measures the minimum display time from here.
	 */
	private long started;

	/**
	 * Minimum time in milliseconds the loader stays visible before startApplication runs.
	 */
	protected int minLoadTime = 1250;
	
	private Class<? extends android.app.Activity> clazzApplication;
	
	public ApplicationLoader(Class<? extends android.app.Activity> clazzApplication){
		this.clazzApplication = clazzApplication;
	}
	
	@Override 
	public void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		started = System.currentTimeMillis();
		
		SharedPreferences generalPreferences = this.getSharedPreferences("framework_general", MODE_PRIVATE);
		// A missing key defaults to true, so the first launch reports true; the flag is then
		// stored as false for later launches.
		Application.setFirstTimeStartingUp(generalPreferences.getBoolean("firstTimeStartingUp", true));
		
		if(Application.isFirstTimeStartingUp()){
			SharedPreferences.Editor editor = generalPreferences.edit();
			editor.putBoolean("firstTimeStartingUp", false);
			editor.commit();			
		}
		
		// -1 means no layout; subclasses return a resource id to show one.
		if(getLayout() != -1)
			setContentView(getLayout());
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// Runs on each resume, so a loader paused and resumed before finishing queues the load
		// task again.
		startLoading();
	}
	
	protected Class<? extends android.app.Activity> getClassApplication(){
		return clazzApplication;
	}
	
	public int getLayout(){
		return -1;
	}
	
	public void startLoading()
	{
		Application.getBackgroundManager().addTask(new CustomRunnable()
		{
			@Override
			public void runCode() 
			{
				//give the application a reference to this activity
				Application.initInBackground(ApplicationLoader.this);
				
				//load Loader
				load();

				//postLoad
				preloadMapTo();

				// Zero once minLoadTime has passed, so a slow load adds no extra wait.
				long timeToWait = timeLeft();
				if (timeToWait > 0)
					try
					{
						Thread.sleep(timeToWait);
					}
					catch (InterruptedException e)
					{
                        Debug.e(e);
                    }
			}
			
			@Override
			public void onCustomRunnablePostExecute(
					CustomRunnableResponse response) 
			{
				startApplication();
			}
		});
	}
		
	/** Preload the asset */
	public abstract void load();
	
	private long timeLeft()
	{
		long timeWaited = System.currentTimeMillis() - started;
		// Example: with minLoadTime 1250 and 400 ms elapsed, returns 850; with 1300 ms elapsed,
		// returns 0.
		return timeWaited < minLoadTime ? minLoadTime - timeWaited : 0;
	}
	
	protected Class<?>[] getMapToClasses(){
		return null;
	};
	
	private void preloadMapTo(){
		Class<?>[] classes = getMapToClasses();
		if(classes != null)
		{
			for (Class<?> clazz : classes)
			{
				// Checked before each class, so remaining classes are skipped once the minimum
				// time is used up, though one preload can still run past it.
				if(timeLeft() <= 0)
					break;
				ViewMapper.preloadFieldMapping(clazz);
			}
		}
	}
	
	public void startApplication()
	{
		// Builds an explicit intent straight to the constructor's class, without
		// ActivityTransitionManager mapping or transitions.
		Intent i = new Intent(ApplicationLoader.this, clazzApplication);
		startActivity(i);
		finish();

	}

}
