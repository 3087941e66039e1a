/*
 * Callback that PathPrediction's constructor hands itself to, so the implementer can register its
 * paths through addPath.
 */
package nl.obvorix.framework.prediction.path;

public interface IPathFactory {
	
	public void createPaths(PathPrediction predition);
	
}
