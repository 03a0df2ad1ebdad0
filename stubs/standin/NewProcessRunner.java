/*
 * A never-acquired class name unique to each method makes each method's configuration distinct, so
 * Robolectric builds it a fresh sandbox.
 */
package standin;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.MethodRef;

/**
 * Host glue: runs each test in a sandbox of its own, as each start of the app on a phone is a new
 * process, so that no static state of one test's app reaches the next. Runtime.exit called by the
 * app's uncaught-exception handler or by the OK of a dongle upgrade's completion dialog does
 * nothing here, as ending the process would end the test JVM.
 */
public class NewProcessRunner extends RobolectricTestRunner {
    public NewProcessRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("standin.process." + method.getDeclaringClass().getName() + "." + method.getName())
                .addInstrumentedClass("com.cc.ccdtdiagapp.CCDTDiagApp$1")
                .addInstrumentedClass("com.cc.ccdtdiagapp.ui.upgrade.UpgradeFragment")
                .addInstrumentedClass("com.cc.ccdtdiagapp.ui.HomePage")
                .addInterceptedMethod(new MethodRef("java.lang.Runtime", "exit"))
                .build();
    }
}
