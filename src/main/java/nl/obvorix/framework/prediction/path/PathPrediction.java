/*
 * Holds a set of Paths, forwards every learned step to each of them, and estimates from stored
 * journeys how often a path gets completed. The constructor lets an IPathFactory fill the paths
 * list. learn sends each step to every path, so one step can advance several paths at once.
 * predictPath reads grouped step counts from PathDbFactory and hands the cursor to the
 * BackgroundManager for closing.
 */
package nl.obvorix.framework.prediction.path;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import nl.obvorix.framework.app.Application;
import nl.obvorix.framework.database.FrameworkDb;

public class PathPrediction{

	
	private PathDbFactory pathDbFactory;
	private List<Path> paths;
	
	public PathPrediction(IPathFactory pathFactory)
	{
		this.paths = new ArrayList<Path>();
		// The list must exist before this call, because createPaths calls back into addPath.
		pathFactory.createPaths(this);
	}
	
	public void addPath(Path path)
	{
		this.paths.add(path);
	}
	
	public void learn(int step)
	{
		for(Path path : this.paths)
		{
			path.tryToDoStep(step);
		}
	}
	
	private PathDbFactory getPathDbFactory()
	{
		if(this.pathDbFactory == null)
		{
			this.pathDbFactory = Application.getDatabase(FrameworkDb.DB_NAME).getFactory(FrameworkDb.FACTORY_PATH_PREDICTION);
		}
		
		return this.pathDbFactory;
	}
	
	protected void setPathDbFactory(PathDbFactory pathDbFactory)
	{
		this.pathDbFactory = pathDbFactory;
	}
	
	/**
	 * Predicts what the chance a path will be fully completed based on all the journeys recorded for this specific path.
	 * @param path
	 * @return percentage (0 - 100)
	 */
	public float predictPath(Path path)
	{
		float percentage = 0;
		PathDbFactory factory = this.getPathDbFactory();
		Cursor cursor = factory.getPrediction(path);
		
		if(cursor != null)
		{
			try {			
				cursor.moveToFirst();
				int rows = cursor.getCount();
				
				if(rows > 0)
				{
					int steps;
					int completedPaths = 0;
					int incompletedPaths = 0;
					
					int totalSteps = path.getTotalSteps();
					for(int i = 0; i < rows; i++)
					{
						steps = cursor.getInt(0);
						
						// Only journeys whose stepsCompleted equals the path's step count count as
						// completed; every shorter journey counts as incomplete.
						if(steps == totalSteps)
						{
							completedPaths += cursor.getInt(1);
						} else {
							incompletedPaths += cursor.getInt(1);
						}
						
						cursor.moveToNext();
					}
					
					if(completedPaths == 0)
					{
						percentage = 0;
					} else {
						// For example, 3 completed and 1 incomplete journey give 3 / 4 * 100 = 75.
						percentage =  ((float) completedPaths / ((float)completedPaths + (float)incompletedPaths)) * 100f;
					}
				}
			} finally {
				// The cursor is not closed here; it is queued for a cursor worker thread to close,
				// even if reading throws.
				Application.getBackgroundManager().addCursor(cursor);
			}
		}
		return percentage;
	}
	
	
}
