/*
 * Callbacks from GestureDetector when a gesture closes: the recorded Gesture, or the recognition
 * predictions.
 */
package nl.obvorix.framework.gesture;

import android.gesture.Gesture;
import android.gesture.Prediction;

import java.util.List;

public interface IOnGestureListener {
	public void onGestureRecorded(Gesture newGesture);
	public void onGestureFound(List<Prediction> predictions);
}
