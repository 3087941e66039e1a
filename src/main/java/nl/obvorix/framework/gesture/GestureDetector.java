/*
 * Turns touch events into android.gesture Gestures and either adds them to a GestureStore or
 * matches them against it. processEvent sends each MotionEvent to touchDown, touchMove or touchUp.
 * These add one point per pointer in the event to that pointer's buffer. An up or cancel turns
 * every non-empty buffer into a stroke of one Gesture. The recording flag, set by startRecording
 * and stopRecording, decides at that moment whether the gesture is stored or recognized, and every
 * registered IOnGestureListener is told, in the order it was added.
 */
package nl.obvorix.framework.gesture;

import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GesturePoint;
import android.gesture.GestureStore;
import android.gesture.GestureStroke;
import android.gesture.Prediction;
import android.view.MotionEvent;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.obvorix.framework.util.debug.Debug;

public class GestureDetector {
	
	private boolean recording;
	private boolean mIsListeningForGestures;
	/**
	 * Points of the strokes in progress, keyed by pointer id; emptied when a gesture closes, so
	 * the next down starts new strokes.
	 */
	private final Map<Integer, List<GesturePoint>> mStrokeBuffers = new HashMap<Integer, List<GesturePoint>>();
	/**
	 * Starts with the gestures read from the asset named gestures, or empty if that read throws;
	 * clear swaps in an empty store.
	 */
	private GestureStore gesturelib; 
	private List<IOnGestureListener> mOnGestureListeners;
	
	public GestureDetector(Context context){
		mIsListeningForGestures = false;
		gesturelib = new GestureStore();
		try {
			gesturelib.load(context.getAssets().open("gestures"), true);
			Debug.d("Loading success!");
		} catch (IOException e) {
			Debug.d("Loading failed!");
			Debug.d(e);
		}	
		mOnGestureListeners = new ArrayList<IOnGestureListener>();
		recording = false;
	}
	
	public void addOnGestureListener(IOnGestureListener listener){
		mOnGestureListeners.add(listener);
	}

	public void startRecording() {
		recording = true;
	}
	
	public boolean isRecording(){
		return recording;
	}

	public void stopRecording() {
		recording = false;
	}
	
	public void saveGestures() {
		try {
			// Writes the whole store, loaded and recorded gestures alike, to a fixed path; any
			// exception ends in Debug.d and is not rethrown.
			FileOutputStream fos = new FileOutputStream("/sdcard/gestures");
			gesturelib.save(fos, true);
			Debug.d("Saved gestures at: /sdcard/gestures");
		} catch (Exception e) {
			Debug.d("Save failed!");
		}	
	}
	
	
	/**
	 * Returns true when the event was consumed. A down event always starts listening; move, up and
	 * cancel are handled only while listening, so they are ignored after an up until the next
	 * down. A finger that lifts while another stays down counts as a move.
	 */
	public boolean processEvent(MotionEvent event) {
		boolean done;
		if ((event.getActionMasked() == MotionEvent.ACTION_DOWN) || 
				(event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN)) {
			touchDown(event);
			done = true;
		} else if ((event.getActionMasked() == MotionEvent.ACTION_MOVE) ||
				(event.getActionMasked() == MotionEvent.ACTION_POINTER_UP)) {
			if (mIsListeningForGestures) {
				touchMove(event);
				done = true;
			} else {
				done = false;
			}
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			if (mIsListeningForGestures) {
				touchUp(event, false);
				done = true;
			} else {
				done = false;
			}
		}else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			if (mIsListeningForGestures) {
				touchUp(event, true);
				done = true;
			} else {
				done = false;
			}
		} else {
			done = false;
		}
		return done;
	}

	private void registerStroke(MotionEvent event) {
		registerStroke(event, null);
	}
	
	/**
	 * With a null gesture this only adds the current point of each pointer in the event; with a
	 * gesture it also closes each buffer into a stroke.
	 */
	private void registerStroke(MotionEvent event, Gesture gesture) {
		List<GesturePoint> strokeBuffer;
		for (int i = 0; i < event.getPointerCount(); i++) {
			int id = event.getPointerId(i);
			if (!mStrokeBuffers.containsKey(id)) {
				strokeBuffer = new ArrayList<GesturePoint>(100);
				mStrokeBuffers.put(id, strokeBuffer);
			} else {
				strokeBuffer = mStrokeBuffers.get(id);
			}
			strokeBuffer.add(new GesturePoint(event.getX(i), event
					.getY(i), event.getEventTime()));
			if (gesture != null) {
				gesture.addStroke(new GestureStroke((ArrayList)strokeBuffer));
				// Emptying the buffer keeps the loop below from adding this stroke a second time.
				strokeBuffer.clear();
			}
		}
		if (gesture != null) {
			// Fingers lifted earlier keep their buffers until here, and close as strokes too.
			for (List<GesturePoint> lifted : mStrokeBuffers.values()) {
				if (!lifted.isEmpty()) {
					gesture.addStroke(new GestureStroke((ArrayList)lifted));
				}
			}
			// Dropping all buffers means the next down starts from pointer ids with no old points.
			mStrokeBuffers.clear();
		}
	}

	private void touchDown(MotionEvent event) {
		mIsListeningForGestures = true;
		registerStroke(event);
	}

	private void touchMove(MotionEvent event) {
		registerStroke(event);
	}

	private void touchUp(MotionEvent event, boolean cancel) {
		mIsListeningForGestures = false;
		Gesture gesture = new Gesture();
		registerStroke(event, gesture);
		if(recording){ //If we are recording a gesture, then save it.
			// Entries are named by count: a store holding 3 entry names gets the new gesture as
			// "3".
			gesturelib.addGesture("" + gesturelib.getGestureEntries().size(), gesture);
			for(IOnGestureListener listener : mOnGestureListeners){
				listener.onGestureRecorded(gesture);
			}
		}else{ //Else, try to recognize it.
			// Recognition runs against whatever the store holds now, including gestures recorded
			// earlier through this detector.
			ArrayList<Prediction> predictions = gesturelib.recognize(gesture);
			for(IOnGestureListener listener : mOnGestureListeners){
				listener.onGestureFound(predictions);
			}
		}
	}
	
	/**
	 * Loaded and recorded gestures are both dropped; listeners and the recording flag are kept.
	 */
	public void clear(){
		gesturelib = new GestureStore();
	}
}
