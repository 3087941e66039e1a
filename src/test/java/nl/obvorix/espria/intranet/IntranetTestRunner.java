package nl.obvorix.espria.intranet;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner that leaves org.apache.http to the test class path: android-all still holds
 * old copies of some of its classes, which would shadow httpclient 4.5 inside the sandbox.
 */
public class IntranetTestRunner extends RobolectricTestRunner {

	/**
	 * JUnit builds the runner reflectively with the test class.
	 */
	public IntranetTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// The trailing dot makes the prefix cover org.apache.http and all of its subpackages.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.build();
	}
}
