/*
 * Runs the tests and holds one StandInServer for the whole JVM. It starts the server once, in the
 * runner's static initialiser, before any test runs. The class loader config keeps the
 * standin.server package and this runner out of Robolectric's instrumenting loader, so every
 * sandbox shares the same SERVER.
 */
package nl.raltedor.wego.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import standin.server.StandInServer;

/**
 * The host's runner: starts the stand-in server once, outside the sandboxes, and points the app at it before any
 * application class loads.
 */
public class HostRunner extends RobolectricTestRunner {

	public static final StandInServer SERVER = startServer();

	private static StandInServer startServer() {
		try {
			// Integer.getInteger returns 0 when the wego.port system property is unset or not a
			// number.
			StandInServer server = StandInServer.start(Integer.getInteger("wego.port", 0));
			server.setProperties();
			return server;
		} catch (Exception e) {
			// Any failure becomes unchecked, so the static initialiser fails and no test of this
			// runner can run.
			throw new IllegalStateException(e);
		}
	}

	public HostRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("standin.server").doNotAcquireClass(HostRunner.class.getName()).build();
	}
}
