/*
 * Base class for background tasks. A subclass puts its work in runCode, which runs on a worker
 * thread, and gets its callbacks through internalHandler. That Handler is created in the
 * constructor, so the callbacks run on the constructing thread's Looper. run posts either a result
 * or a cancel message, then always a finish message. finish either marks the task finished and
 * calls onFinish, or, for a repeatable task that was not canceled, hands it back to
 * BackgroundManager.addDelayedTask. The scheduler worker reads delay, nextScheduledExecution,
 * executeASAP and isExecuting to decide when to start the task.
 */
package nl.obvorix.framework.threading;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import nl.obvorix.framework.app.Application;

/**
 * 
 * CustomRunnable is an implementation of the Runnable interface, which adds some extra features to it.<br />
 * 
 * It provides post-execute, progress, cancel and finish callbacks similar to AsyncTask.<br />
 * 
 */
public abstract class CustomRunnable implements Runnable, ICustomRunnableCallback {
	
	/**
	 * Values for Message.what, dispatched by InternalHandler.
	 */
	protected final static int MESSAGE_POST_RESULT = 1;
	protected final static int MESSAGE_POST_PROGRESS = 2;
	protected final static int MESSAGE_CANCEL = 3;
	protected final static int MESSAGE_FINISH = 4;
	
	private Object[] args;
	protected CustomRunnableResponse responseData;
	protected List<Object> objectsToCleanAfterCancelAtRuntime;
	
	private boolean isRepeatable;
	private long delay;
	private long nextScheduledExecution;
	/**
	 * Volatile because it is written on worker and handler threads and read by the scheduler
	 * thread.
	 */
	private volatile boolean isExecuting;
	private volatile boolean isCanceled;
	private boolean executeASAP;
	private boolean isFinished;
	
	private Handler internalHandler;
	
	public CustomRunnable(Object... args)
	{
		this.args = args;
		this.responseData = new CustomRunnableResponse();
		this.objectsToCleanAfterCancelAtRuntime = new ArrayList<Object>();
		this.isCanceled = false;
		this.isFinished = false;
		// Android's no-argument Handler constructor binds to the current thread's Looper, so the
		// task must be built on a thread that has one.
		this.internalHandler = new InternalHandler();
	}
	
	@SuppressWarnings("unchecked")
	public <T> T get(int idx)
	{
		// idx counts from 0 into the constructor arguments; the cast is unchecked, so a wrong T
		// surfaces as a ClassCastException at the caller.
		if(idx >= this.args.length)
		{
			throw new IllegalArgumentException("idx parameter is higher than number of parameterized elements");
		}
		
		return (T) this.args[idx];
	}
	
	/**
	 * Clears the response, the cleanup list and the cancel and finish flags so the object can be
	 * reused.
	 */
	public void cleanup()
	{
		this.responseData.clear();
		this.objectsToCleanAfterCancelAtRuntime.clear();
		this.isCanceled = false;
		this.isFinished = false;
	}
	
	@Override
	public void run()
	{
		// setExecuting also clears executeASAP, so the scheduler does not start the task a second
		// time.
		this.setExecuting();
		if(!this.isCanceled)
		{
			try {
				this.runCode();
			} catch (RuntimeException e) {
				// The task still finishes: it stops executing, and a repeatable one runs again.
				this.internalHandler.obtainMessage(MESSAGE_FINISH, new Object[] { this }).sendToTarget();
				throw e;
			} finally {
				// The finally block unregisters the thread whether runCode returns or throws.
				Application.getBackgroundManager().unregisterTasks(Thread.currentThread());
			}
		} else {
			Application.getBackgroundManager().unregisterTasks(Thread.currentThread());
		}

		Message message;
		
		// isCanceled is checked again here, so a cancel that arrives during runCode yields the
		// cancel callbacks instead of a result.
		if(!this.isCanceled)
		{
			message = this.internalHandler.obtainMessage(MESSAGE_POST_RESULT, new Object[] { this });
			message.sendToTarget();
		} else {
			// onCustomRunnableCanceled runs on the worker thread;
			// onCustomRunnableCanceledInRuntime follows later on the handler thread.
			this.onCustomRunnableCanceled();
			
			message = this.internalHandler.obtainMessage(MESSAGE_CANCEL, new Object[] { this });
			message.sendToTarget();
		}
		
		// Finish should always be called, this is the last thing todo
		this.internalHandler.obtainMessage(MESSAGE_FINISH, new Object[] { this }).sendToTarget();
	}
	
	/* (non-Javadoc)
	 * @see nl.obvorix.framework.threading.ICustomRunnableCallback#onCustomRunnablePostExecute(nl.obvorix.framework.threading.CustomRunnableResponse)
	 */
	@Override
	public void onCustomRunnablePostExecute(CustomRunnableResponse result)
	{
		
	}
	
	/* (non-Javadoc)
	 * @see nl.obvorix.framework.threading.ICustomRunnableCallback#onCustomRunnableProgressUpdate(java.lang.Object[])
	 */
	@Override
	public void onCustomRunnableProgressUpdate(Object[] args)
	{
		
	}
	
	protected ICustomRunnableCallback getCallback()
	{
		return this;
	}
	
	protected void updateProgress(Object... args)
	{
		// The progress arguments ride as the second element of msg.obj, and the handler unpacks
		// them.
		Message message = this.internalHandler.obtainMessage(MESSAGE_POST_PROGRESS, new Object[] { this, args });
		message.sendToTarget();
	}
	
	public void addResponseData(String key, Object object)
	{
		this.responseData.put(key, object);
	}
	
	public void addObjectToCleanAfterCancelAtRuntime(Object object)
	{
		this.objectsToCleanAfterCancelAtRuntime.add(object);
	}
	
	public List<Object> getObjectsToCleanAfterCancelAtRuntime()
	{
		return this.objectsToCleanAfterCancelAtRuntime;
	}
	
	public abstract void runCode();
	
	private class InternalHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// The first element of msg.obj is always the task itself.
			CustomRunnable task = (CustomRunnable) ((Object[]) msg.obj)[0];
			switch(msg.what)
			{
				case MESSAGE_POST_RESULT:
					task.getCallback().onCustomRunnablePostExecute(task.responseData);
					break;
				case MESSAGE_POST_PROGRESS:
					Object[] args = (Object[]) ((Object[]) msg.obj)[1];
					task.getCallback().onCustomRunnableProgressUpdate(args);
					break;
				case MESSAGE_CANCEL:
					task.getCallback().onCustomRunnableCanceledInRuntime();
					break;
				case MESSAGE_FINISH:
					task.finish();
					break;
			}
		}
		
	}
	
	public void cancel()
	{
		this.isCanceled = true;
	}
	
	public boolean isCanceled()
	{
		return this.isCanceled;
	}
	
	protected void finish()
	{
		// A task that is canceled or not repeatable finishes; any other task is queued again with
		// the same delay.
		if(this.isCanceled || !this.isRepeatable)
		{
			this.isFinished = true;
		} else {
			this.reschedule();
		}
		this.isExecuting = false;
		
		if(this.isFinished)
		{
			this.getCallback().onFinish();		
			// The arguments are dropped once the task is finished, so get must not be called after
			// that.
			args = null;
		}
	}
	
	@Override
	public void onFinish()
	{
		
	}
	
	public boolean isFinished()
	{
		return this.isFinished;
	}
	
	public void onCustomRunnableCanceled()
	{
		
	}

	@Override
	public void onCustomRunnableCanceledInRuntime() {
		
	}
	
	public void setDelay(long delay)
	{
		this.delay = delay;
		// The value is an absolute time: a delay of 5000 set at time 1000 gives 6000.
		this.nextScheduledExecution = System.currentTimeMillis() + delay;
	}
	
	public void setNextScheduledExecutionNow()
	{
		// Time 0 always lies in the past, so the task is due as soon as it is not executing.
		this.nextScheduledExecution = 0;
	}
	
	private void reschedule()
	{
		this.isExecuting = false;
		this.objectsToCleanAfterCancelAtRuntime.clear();
		this.responseData.clear();
		
		// The delay counts again from the moment of finishing, not from the previous scheduled
		// time.
		Application.getBackgroundManager().addDelayedTask(this, this.delay, this.isRepeatable);
	}
	
	public void setRepeatable(boolean isRepeatable)
	{
		this.isRepeatable = isRepeatable;
	}
	
	public boolean isReadyToExecute()
	{
		return !this.isExecuting && System.currentTimeMillis() >= this.nextScheduledExecution;
	}
	
	public long getTimeTillNextScheduledExecution()
	{
		// Returns 0 instead of a negative value once the scheduled time has passed.
		return (System.currentTimeMillis() >= this.nextScheduledExecution ? 0 : this.nextScheduledExecution - System.currentTimeMillis());
	}
	
	public boolean isExecuting()
	{
		return this.isExecuting;
	}
	
	public void setExecuting()
	{
		this.isExecuting = true;
		this.executeASAP = false;
	}
	
	public void executeNow()
	{
		this.executeASAP = true;
	}
	
	public boolean needsToExecuteASAP()
	{
		return this.executeASAP;
	}
 }
