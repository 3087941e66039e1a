/*
 * Adds five debugging entries to an options menu when the application's debug mode is on, and
 * handles their clicks itself: starting and stopping method tracing, clearing the lazy cache
 * manager's file and memory caches, writing a heap dump, and requesting garbage collection.
 * loadMainMenu must run first, because it registers this object as the click listener of each item
 * it adds.
 */
package nl.obvorix.framework.view;

import android.os.Debug;
import android.view.Menu;
import android.view.MenuItem;

import java.io.IOException;

import nl.obvorix.framework.app.Application;

public class DebugMenu implements MenuItem.OnMenuItemClickListener {
	/**
	 * onMenuItemClick matches on these ids; an item with any other id is reported as not handled.
	 */
	private static final int MenuTraceStart = 9000001;
	private static final int MenuTraceStop = 9000002;
	private static final int MenuClearCache = 9000003; 
	private static final int MenuDumpHprofData = 9000004; 
	private static final int MenuGC = 9000005; 
	
	public void loadMainMenu(Menu menu) {
		if (Application.isDebugModeEnabled()) {
			// All five items share group and order 99999, so they sort together after items added
			// with lower order values.
			MenuItem traceStart = menu.add(99999, MenuTraceStart, 99999, "Start trace");
			traceStart.setOnMenuItemClickListener(this);
			MenuItem traceStop = menu.add(99999, MenuTraceStop, 99999, "Stop trace");
			traceStop.setOnMenuItemClickListener(this);
			
			MenuItem clearCache = menu.add(99999, MenuClearCache, 99999, "clear cache");
			clearCache.setOnMenuItemClickListener(this);
			
			MenuItem dumpHprof = menu.add(99999, MenuDumpHprofData, 99999, "dump hprof data");
			dumpHprof.setOnMenuItemClickListener(this);
			
			MenuItem gc = menu.add(99999, MenuGC, 99999, "Cause GC");
			gc.setOnMenuItemClickListener(this);
		}
	}
	
	public boolean onMenuItemClick(MenuItem item) {
		boolean handled = true;
		
		if (item.getItemId() == MenuTraceStart) {
			Debug.startMethodTracing("trace-menu");
		}
		else if (item.getItemId() == MenuTraceStop) {
            Debug.stopMethodTracing();
        }
		else if (item.getItemId() == MenuClearCache) {
			// Both the file cache and the memory cache are emptied, in that order.
			Application.getLazyCacheManager().clearFileCache();
            Application.getLazyCacheManager().clearMemCache();
        }
		else if (item.getItemId() == MenuDumpHprofData) {
            try {
				// An IOException from the dump is logged, and the click still counts as handled.
				Debug.dumpHprofData("/sdcard/dump.hprof");
			} catch (IOException e) {
				nl.obvorix.framework.util.debug.Debug.e(e);
			}
        }
		else if (item.getItemId() == MenuGC) {
            System.gc();
        }
		else {
			handled = false;
		}
		
		return handled;
	}

}
