/*
 * Follows a user through an ordered sequence of integer step identifiers, where each step may have
 * a time limit measured from the previous step. tryToDoStep compares each incoming step with the
 * one expected at stepIndex. A match within time advances the index and records progress through
 * PathDbFactory: the first match of a journey inserts a row, and later matches update that row.
 * Finishing the last step resets the state, so the next journey gets a new row. A wrong step after
 * the time limit has passed abandons the journey and may restart it with that step.
 */
package nl.obvorix.framework.prediction.path;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.obvorix.framework.app.Application;
import nl.obvorix.framework.database.FrameworkDb;

/**
 * 
 * A Path is created by attaching steps to it by using addStep($object, $time_ms). <br />
 * 
 * Every time a step is 'done' by the user $object needs to be passed to the tryToDoStep($object) method.<br />
 * 
 * If $object is similar to the expecting step and $time_ms has not expired a record will be kept.
 *
 */
public class Path {
	
	/**
	 * Sentinel for a step without a time limit; addStep requires it for the first step.
	 */
	public final static int NO_TIME_LIMIT = -1;	
	
	/**
	 * Maximum age of stored journeys in milliseconds; together with historyMaxRecords it bounds
	 * the pruning done by PathDbFactory.deleteOldRecords.
	 */
	private long historyMaxMsOld;
	private int historyMaxRecords;
	private String pathIdentifier;	
	private List<Integer> stepSquence;
	/**
	 * Time limit for each step, keyed by its index in stepSquence; addStep fills one entry per
	 * step, so the lookup in hasTimeExpired always finds a value.
	 */
	private Map<Integer, Integer> indexTimeMap;
	
	/**
	 * Row of the journey in progress; null means the next registered step starts a new journey
	 * with an insert.
	 */
	private Long dbRowId;	
	private int stepIndex;
	private long lastStepTime;
	private PathDbFactory pathDbFactory;
	
	public Path(String pathIdentifier, int historyMaxSecondsOld, int historyMaxRecords)
	{
		// Multiplying by 1000L makes the arithmetic long, so large second values do not overflow
		// int.
		this.historyMaxMsOld = historyMaxSecondsOld * 1000L;
		this.historyMaxRecords = historyMaxRecords;
		this.pathIdentifier = pathIdentifier;
		this.stepSquence = new ArrayList<Integer>();
		this.indexTimeMap = new HashMap<Integer, Integer>();
		this.resetStepSequence();
	}
	
	public String getId()
	{
		return this.pathIdentifier;
	}
	
	/**
	 * 
	 * @param stepIdentifier
	 * @param maxTimeUntilThisStep Use NO_TIME_LIMIT for a no time limit for this step.
	 */
	public void addStep(int stepIdentifier, int maxTimeUntilThisStep)
	{
		// After a reset lastStepTime is 0, so any limit at index 0 would always count as expired
		// and the first step could never match.
		if(this.stepSquence.size() == 0 && maxTimeUntilThisStep != NO_TIME_LIMIT)
		{
			throw new IllegalArgumentException("The first step should always have the argument NO_TIME_LIMIT.");
		}
		
		this.stepSquence.add(stepIdentifier);
		// The key is the new step's index; for example, the second step added stores its limit
		// under key 1.
		this.indexTimeMap.put(this.stepSquence.size() - 1, maxTimeUntilThisStep);
	}
	
	public int getTotalSteps()
	{
		return this.stepSquence.size();
	}
	
	/**
	 * Returns true only when the step was the expected one and arrived in time; a wrong step that
	 * arrives within the limit is ignored and the progress is kept.
	 */
	public boolean tryToDoStep(int step)
	{
		boolean result = false;
		if(this.checkStepValid(step))
		{
			this.registerStep(step);
			result = true;
		} else {
			if(this.hasTimeExpired())
			{
				this.failedStepSequence(step);
			}
		}
		return result;
	}
	
	private void deleteOldRecords()
	{
		PathDbFactory factory = this.getPathDbFactory();
		factory.deleteOldRecords(this);
	}
	
	private boolean checkStepValid(int step)
	{
		// At least one step must have been added, or get(0) throws IndexOutOfBoundsException.
		boolean result = this.stepSquence.get(this.stepIndex) == step;
		if(result)
		{
			result = !this.hasTimeExpired();
		}
		return result;
	}
	
	private boolean hasTimeExpired()
	{
		boolean result = false;
		int timeTillNextStep = this.indexTimeMap.get(this.stepIndex);
		if(timeTillNextStep != NO_TIME_LIMIT)
		{
			// For example, with lastStepTime 10000 and a limit of 500, the step counts as expired
			// once the clock passes 10500.
			result = this.lastStepTime+timeTillNextStep < System.currentTimeMillis();
		}
		
		return result;
	}
	
	private void failedStepSequence(int step)
	{
		// At index 0 there is no journey to abandon, and the first step's limit is NO_TIME_LIMIT
		// in any case.
		if(this.stepIndex > 0)
		{
			this.resetStepSequence();
			// After the reset stepIndex is 0, so the failing step immediately starts a new journey
			// if it equals the first step.
			if(this.stepSquence.get(this.stepIndex) == step)
			{
				this.registerStep(step);
			}
		}
	}
	
	private void resetStepSequence()
	{
		this.stepIndex = 0;
		this.dbRowId = null;
		this.lastStepTime = 0;
	}
	
	private void registerStep(int step)
	{
		long now = System.currentTimeMillis();
		// The index advances before the completion check, so after the last of 3 steps it becomes
		// 3 and the journey resets.
		this.stepIndex++;
		this.lastStepTime = now;
		PathDbFactory factory = this.getPathDbFactory();
		if(this.dbRowId == null)
		{
			// The first step of a journey inserts a row with stepsCompleted 1, then prunes the
			// history so that each new journey keeps the table bounded.
			this.dbRowId = factory.insert(this, now);
			this.deleteOldRecords();
		} else {
			factory.update(this.dbRowId, now);
		}
		
		if(this.stepIndex >= this.stepSquence.size())
		{
			// The finished row keeps stepsCompleted equal to the total number of steps, and
			// PathPrediction counts exactly those rows as completed.
			this.resetStepSequence();
		}
		
	}
	
	private PathDbFactory getPathDbFactory()
	{
		if(this.pathDbFactory == null)
		{
			// The database factory is looked up lazily on first use, unless setPathDbFactory has
			// already supplied one.
			this.pathDbFactory = Application.getDatabase(FrameworkDb.DB_NAME).getFactory(FrameworkDb.FACTORY_PATH_PREDICTION);
		}
		
		return this.pathDbFactory;
	}
	
	protected void setPathDbFactory(PathDbFactory pathDbFactory)
	{
		this.pathDbFactory = pathDbFactory;
	}

	public long getHistoryMaxRecords() {
		return this.historyMaxRecords;
	}

	public long getHistoryMaxMsOld() {
		return this.historyMaxMsOld;
	}	
}
