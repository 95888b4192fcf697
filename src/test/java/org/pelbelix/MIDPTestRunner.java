package org.pelbelix;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The Robolectric runner for tests that run MIDP code (the stand-ins in stubs/javax and what uses
 * them). Robolectric never loads javax.* into its sandbox, so the stand-ins would see the plain
 * android classes and another MIDletBridge than the app's code does; this runner loads
 * javax.microedition.* in the sandbox.
 */
public class MIDPTestRunner extends RobolectricTestRunner {

	public MIDPTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		InstrumentationConfiguration.Builder b = new InstrumentationConfiguration.Builder(
				super.createClassLoaderConfig(method));
		// also keeps Robolectric from reusing for these tests a sandbox of the plain runner
		b.doNotAcquireClass(MIDPTestRunner.class.getName());
		return new InstrumentationConfiguration(b.classNameTranslations, b.interceptedMethods,
				b.instrumentedPackages, b.instrumentedClasses, b.classesToNotAcquire, b.packagesToNotAcquire,
				b.classesToNotInstrument, b.packagesToNotInstrument, b.classesToNotInstrumentRegex) {
			@Override
			public boolean shouldAcquire(String name) {
				return name.startsWith("javax.microedition.") || super.shouldAcquire(name);
			}
		};
	}
}
