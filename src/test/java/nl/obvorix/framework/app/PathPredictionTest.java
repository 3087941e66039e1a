/*
 * Tests PathPrediction, which is fed visited step ids through learn() on a background thread and
 * reports, through predictPath(), the percentage of recent journeys that completed a Path. A
 * journey counts as complete only when its steps arrive in order and each one within its own time
 * limit. The Application's factory hook registers a path before getPathPrediction() is called.
 */
package nl.obvorix.framework.app;

import static org.junit.Assert.assertEquals;

import nl.obvorix.espria.intranet.IntranetTestRunner;
import nl.obvorix.framework.Background;
import nl.obvorix.framework.prediction.path.Path;
import nl.obvorix.framework.prediction.path.PathPrediction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(IntranetTestRunner.class)
public class PathPredictionTest {

	/**
	 * Arbitrary step ids; OTHER belongs to no path.
	 */
	private static final int HOME = 1, CART = 2, PAY = 3, OTHER = 9;

	/**
	 * Background.run takes a callable that returns a value, so the lambda returns null after
	 * feeding each step in order.
	 */
	private void walk(PathPrediction prediction, int... steps) throws Exception {
		Background.run(() -> {
			for (int step : steps) {
				prediction.learn(step);
			}
			return null;
		});
	}

	@Test
	public void journeysDoneInOrderAndInTimeCompleteThePath() throws Exception {
		// the first activity creates the framework's databases
		Robolectric.buildActivity(Activity.class).setup();
		final Path checkout = new Path("checkout", 3600, 3);
		checkout.addStep(HOME, Path.NO_TIME_LIMIT);
		checkout.addStep(CART, 400);
		checkout.addStep(PAY, 400);
		((Application) RuntimeEnvironment.getApplication()).setPathPredictionFactory(prediction -> prediction.addPath(checkout));
		PathPrediction prediction = Application.getPathPrediction();

		walk(prediction, HOME, CART, PAY);
		// a wrong step within the time changes nothing, a late one starts over
		walk(prediction, HOME, OTHER, CART);
		// 600 ms is longer than the 400 limit on PAY, so the next PAY arrives too late.
		Thread.sleep(600);
		walk(prediction, PAY);
		walk(prediction, HOME, CART, PAY);
		// Three journeys are kept: complete, failed (late PAY), complete. Two out of three gives
		// 200 / 3, about 66.67.
		assertEquals(200f / 3f, Background.run(() -> prediction.predictPath(checkout)), 0.01);

		// a fourth journey: only the newest three are kept, so the first complete one is gone
		walk(prediction, HOME);
		Thread.sleep(600);
		walk(prediction, CART);
		// The newest three are now failed, complete and failed (late CART), giving one out of
		// three, 100 / 3, about 33.33.
		assertEquals(100f / 3f, Background.run(() -> prediction.predictPath(checkout)), 0.01);
	}

	@Test
	public void aMonthOfHistoryKeepsTheJourneys() throws Exception {
		Robolectric.buildActivity(Activity.class).setup();
		final Path month = new Path("month", 30 * 24 * 3600, 3);
		month.addStep(HOME, Path.NO_TIME_LIMIT);
		month.addStep(CART, 400);
		((Application) RuntimeEnvironment.getApplication()).setPathPredictionFactory(prediction -> prediction.addPath(month));
		PathPrediction prediction = Application.getPathPrediction();

		walk(prediction, HOME, CART);
		// The one journey kept is complete, so the result is 100.
		assertEquals(100f, Background.run(() -> prediction.predictPath(month)), 0.01);
	}
}
