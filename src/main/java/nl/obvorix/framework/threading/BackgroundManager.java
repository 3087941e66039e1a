/*
 * Starts a fixed set of worker threads in its constructor and accepts work for them. Pools of
 * CustomRunnablePoolWorker drain the low, normal and high priority queues and the 25-entry
 * lazy-load stack. Cursor workers close the cursors passed to addCursor. One thread calls cleanup
 * on the registered recyclers every 30 seconds, and one scheduler thread starts delayed tasks,
 * each on a thread of its own. taskThreadMap links each scheduler-started thread to its task, so
 * the task can be looked up or canceled by thread; CustomRunnable.run removes the entry. Every
 * worker loops forever.
 */
package nl.obvorix.framework.threading;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import nl.obvorix.framework.app.Application;
import nl.obvorix.framework.util.LinkedBlockingQueue;
import nl.obvorix.framework.util.LinkedBlockingStack;
import nl.obvorix.framework.util.Recycler;
import nl.obvorix.framework.util.debug.Debug;

public class BackgroundManager {
	
	/**
	 * Priority values for addTask; any other value is treated as normal.
	 */
	public final static int PRIORITY_LOW = 0;
	public final static int PRIORITY_NORMAL = 1;
	public final static int PRIORITY_HIGH = 2;
	
	private final int limitLazyTaskStack = 25;
	
	private List<Thread> threadList;
	/**
	 * Vector shared with the recycler thread; addRecyclable and the sweep both synchronize on this
	 * list.
	 */
	private List<Recycler<?>> recycler;
	/**
	 * Guarded by synchronizing on the map itself in every accessor.
	 */
	private Map<Thread, CustomRunnable> taskThreadMap;
	
	/**
	 * Stack of lazy load tasks, limited to 25 entries. Tasks dropped because of this limit
	 * are canceled.
	 */
	private LinkedBlockingStack<CustomRunnable> lazyLoadTasks;
	
	/**
	 * The queue for low priority tasks
	 */
	private LinkedBlockingQueue<CustomRunnable> taskQueueLow;
	
	/**
	 * The queue for normal priority tasks
	 */
	private LinkedBlockingQueue<CustomRunnable> taskQueueNormal;
	
	/**
	 * The queue for high priority tasks
	 */
	private LinkedBlockingQueue<CustomRunnable> taskQueueHigh;
	
	/**
	 * The queue for all scheduled tasks
	 */
	private LinkedBlockingQueue<CustomRunnable> scheduledTasks;
	
	/**
	 * The queue for all database cursors which need to be closed
	 */
	private LinkedBlockingQueue<Cursor> cursors;
	
	public BackgroundManager(final int workersLowPriority, final int workersNormalPriority, final int workersHighPriority, final int lazyLoadWorkers, final int cursorWorkers)
	{
		// Validate the parameters
		if(workersLowPriority < 1)
		{
			throw new IllegalArgumentException("workersLowPriority can not be lower then 1.");
		}
		
		if(workersNormalPriority < 1)
		{
			throw new IllegalArgumentException("workersNormalPriority can not be lower then 1.");
		}
		
		if(workersHighPriority < 1)
		{
			throw new IllegalArgumentException("workersHighPriority can not be lower then 1.");
		}
		
		if(lazyLoadWorkers < 1)
		{
			throw new IllegalArgumentException("lazyLoadWorkers can not be lower then 1.");
		}
		
		if(cursorWorkers < 1)
		{
			throw new IllegalArgumentException("cursorWorkers can not be lower then 1.");
		}
		
		this.taskThreadMap = new HashMap<Thread, CustomRunnable>();
		this.lazyLoadTasks = new LinkedBlockingStack<CustomRunnable>(limitLazyTaskStack);
		// When the stack overflows its limit, the dropped task receives onCustomRunnableCanceled
		// instead of being run.
		this.lazyLoadTasks.setOnLimitationReachedListener(new LinkedBlockingQueue.OnQueueLimitationReachedListener<CustomRunnable>() {

			@Override
			public void removedFromList(CustomRunnable object) {
				object.onCustomRunnableCanceled();
			}
			
		});
		
		this.taskQueueLow = new LinkedBlockingQueue<CustomRunnable>();
		this.taskQueueLow.setOnLimitationReachedListener(new LinkedBlockingQueue.OnQueueLimitationReachedListener<CustomRunnable>() {

			@Override
			public void removedFromList(CustomRunnable object) {
				object.onCustomRunnableCanceled();
			}
			
		});
		this.taskQueueNormal = new LinkedBlockingQueue<CustomRunnable>();
		this.taskQueueNormal.setOnLimitationReachedListener(new LinkedBlockingQueue.OnQueueLimitationReachedListener<CustomRunnable>() {

			@Override
			public void removedFromList(CustomRunnable object) {
				object.onCustomRunnableCanceled();
			}
			
		});
		this.taskQueueHigh = new LinkedBlockingQueue<CustomRunnable>();
		this.taskQueueHigh.setOnLimitationReachedListener(new LinkedBlockingQueue.OnQueueLimitationReachedListener<CustomRunnable>() {

			@Override
			public void removedFromList(CustomRunnable object) {
				object.onCustomRunnableCanceled();
			}
			
		});
		// Created before the recycler worker starts, because that worker iterates over this list.
		this.recycler = new Vector<Recycler<?>>();
		this.cursors = new LinkedBlockingQueue<Cursor>();
		this.threadList = new ArrayList<Thread>();
		
		// Create all the pools, start with the lowest priorities first
		this.createPool("Poolworker-low", workersLowPriority, this.taskQueueLow, Thread.MIN_PRIORITY);
		this.createPool("Poolworker-normal", workersNormalPriority, this.taskQueueNormal, Thread.NORM_PRIORITY);
		this.createPool("Poolworker-high", workersHighPriority, this.taskQueueHigh, Thread.MAX_PRIORITY);
		this.createPool("LazyLoad", lazyLoadWorkers, this.lazyLoadTasks, Thread.MIN_PRIORITY);
		
		// Create database workers
		PoolWorker<?> thread;
		// These workers only close cursors, and they run at minimum priority.
		for(int i = 0; i < cursorWorkers; i++)
		{
			thread = new CursorPoolWorker(this.cursors, "PoolCursorWorker-" + i);
			thread.setPriority(Thread.MIN_PRIORITY);
			this.threadList.add(thread);
			thread.start();
		}
		
		// Create the recycler worker
		Thread thread_cleaner = new RecyclerPoolWorker(this.recycler, "RecyclerPoolWorker");
		thread_cleaner.setPriority(Thread.MIN_PRIORITY);
		this.threadList.add(thread_cleaner);
		thread_cleaner.start();
		
		// Create the scheduler worker
		this.scheduledTasks = new LinkedBlockingQueue<CustomRunnable>();
		thread = new SchedulePoolWorker(this.scheduledTasks, "ScheduledTaskPoolWorker");
		thread.setPriority(Thread.MIN_PRIORITY);
		this.threadList.add(thread);
		thread.start();
	}
	
	private void createPool(String name, int workers, LinkedBlockingQueue<CustomRunnable> queue, int threadPriority)
	{
		PoolWorker<?> thread;
		
		for(int i = 0; i < workers; i++)
		{
			thread = new CustomRunnablePoolWorker(queue, name + "-" + i);
			thread.setPriority(threadPriority);
			this.threadList.add(thread);
			thread.start();
		}		
	}
	
	/**
	 * 
	 * Add cursor for automated closing
	 * 
	 * @param cursor
	 * 
	 */
	public void addCursor(Cursor cursor)
	{
		// A null cursor is silently ignored.
		if(cursor != null)
		{
			this.cursors.add(cursor);
		}
	}
	
	/**
	 * 
	 * Adds task to task list with normal priority.
	 * 
	 */
	public CustomRunnable addTask(CustomRunnable r)
	{
		return this.addTask(PRIORITY_NORMAL, r);
	}
	
	/**
	 * 
	 * Adds task to task list
	 * 
	 */
	public CustomRunnable addTask(int priority, CustomRunnable r)
	{
		// Any unknown priority value falls through to the normal queue.
		switch(priority)
		{
			case PRIORITY_LOW:
				this.taskQueueLow.add(r);
				break;
			case PRIORITY_HIGH:
				this.taskQueueHigh.add(r);
				break;
			case PRIORITY_NORMAL:
			default:
				this.taskQueueNormal.add(r);
				break;
		}
		
		return r;
	}
	
	public CustomRunnable addDelayedTask(CustomRunnable r, long delay, boolean repeatable)
	{
		// setDelay counts the delay from now, so the scheduler starts the task about delay ms
		// after this call.
		r.setDelay(delay);
		r.setRepeatable(repeatable);
		this.scheduledTasks.add(r);
		return r;
	}
	
	/**
	 * 
	 * Adds task to lazy load task list
	 * 
	 */
	public CustomRunnable addLazyLoadTask(CustomRunnable r)
	{
		this.lazyLoadTasks.add(r);
		return r;
	}
	
	/**
	 * 
	 * Adds a recyclable object to the recycler. The recycler worker periodically calls cleanup()
	 * on every registered object.
	 * 
	 */
	public void addRecyclable(Recycler<?> r)
	{
		synchronized(this.recycler)
		{
			this.recycler.add(r);
		}
	}
	
	/**
	 * Called by the scheduler before it starts the thread, so the entry already exists when the
	 * task's run unregisters it.
	 */
	public void registerTask(Thread currentThread, CustomRunnable customRunnableObject) {
		synchronized(this.taskThreadMap)
		{
			this.taskThreadMap.put(currentThread, customRunnableObject);
		}
	}

	public void unregisterTasks(Thread currentThread) {
		synchronized(this.taskThreadMap)
		{
			this.taskThreadMap.remove(currentThread);
		}
	}
	
	/**
	 * 
	 * Cancels the task currently registered for the given thread.
	 * 
	 */
	public void taskCanceledInRuntime(Thread currentThread)
	{
		synchronized(this.taskThreadMap)
		{
			// A task must be registered for this thread; otherwise get returns null and cancel
			// throws NullPointerException.
			CustomRunnable task = this.taskThreadMap.get(currentThread);
			task.cancel();
		}
	}
	
	/**
	 * 
	 * Returns a task by its thread object
	 * 
	 */
	public CustomRunnable getTaskByThread(Thread currentThread)
	{
		synchronized(this.taskThreadMap)
		{
			return this.taskThreadMap.get(currentThread);
		}		
	}
	
	private class SchedulePoolWorker extends PoolWorker<CustomRunnable> {
		
		public SchedulePoolWorker(LinkedBlockingQueue<CustomRunnable> queue, String name)
		{
			super(queue, name);
		}
		
		@Override
		public void run()
		{
			CustomRunnable task;
			Thread executeThread;
			int[] itemsToDelete;
			int itemsToDeleteSize;
			int size;
			while(true)
			{
				// The size is taken once per pass, so tasks added during the scan are picked up on
				// the next pass.
				size = this.queue.size();
				itemsToDelete = new int[size];
				itemsToDeleteSize = 0;
				try {
					for(int i = 0; i < size; i++)
					{
						task = this.queue.get(i);
						// A task starts when it is due and not running, when it is canceled (its
						// run then skips runCode and only fires the cancel callbacks), or when
						// executeNow was requested.
						if((!task.isExecuting() && task.isReadyToExecute()) || task.isCanceled() || task.needsToExecuteASAP())
						{
							executeThread = new Thread(task, "Scheduled task Thread");
							// Registering before start means run always finds the entry it
							// unregisters, even if the task finishes at once.
							Application.getBackgroundManager().registerTask(executeThread, task);
							executeThread.setPriority(Thread.MIN_PRIORITY);
							executeThread.start();
							
							itemsToDelete[itemsToDeleteSize] = i;
							itemsToDeleteSize++;
						}
					}				

					// Remove started tasks from the back so earlier indexes stay valid
					this.queue.lock();
					// For example, started tasks at indexes 1 and 3 are removed as 3 and then 1;
					// removing 1 first would shift the second removal onto the original index 4.
					for(int i = itemsToDeleteSize-1; i >= 0; i--)
					{
						this.queue.remove(itemsToDelete[i]);
					}
					this.queue.unlock();
					
					// Scans once per second, so a delay is met to within about a second.
					Thread.sleep(1000);
				} catch (RuntimeException e) {
					// Exceptions are logged and the loop continues with the next pass.
					Debug.e(e);
				} catch (InterruptedException e) {
					Debug.e(e);
				}
			}		
		}
	}
	
	private class CursorPoolWorker extends PoolWorker<Cursor>
	{
		public CursorPoolWorker(LinkedBlockingQueue<Cursor> queue, String name)
		{
			super(queue, name);
		}
		
		@Override
		public void run()
		{
			while(true)
			{
				try
				{
					// Blocks until a cursor is queued, then closes it on this worker thread.
					Cursor c = this.queue.take();
					c.close();
					
					if(Application.isDebugModeDatabaseEnabled() && Application.isDebugModeThreadingEnabled())
					{
						Debug.d(String.format("DB CURSOR POOL - c = %s", c));
					}
				} catch (RuntimeException e) {
					Debug.e(e);
				} catch (InterruptedException e) {
					Debug.e(e);
				}
			}
		}
	}
	
	private class RecyclerPoolWorker extends Thread {
		
		private List<Recycler<?>> queue;
		
		public RecyclerPoolWorker(List<Recycler<?>> queue, String name)
		{
			super(name);
			this.queue = queue;
		}
		
		@Override
		public void run()
		{
			while(true)
			{
				if(this.queue != null)
				{
					// This locks the same list that addRecyclable uses, so additions wait until
					// the sweep is done.
					synchronized(BackgroundManager.this.recycler)
					{
						for(Recycler<?> r : this.queue)
						{
							r.cleanup();
						}
					}
				}
				
				try {
					// Recyclers are cleaned every 30 seconds.
					Thread.sleep(30000);
				} catch (InterruptedException e) {
					Debug.e(e);
				}
			}
		}
	}
	
}
