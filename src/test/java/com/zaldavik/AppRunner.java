/*
 * Gives each test method Robolectric's default sandbox class loader, except that packages under
 * org.apache.http. are left to the parent loader instead of being acquired and instrumented.
 */
package com.zaldavik;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, with the Apache HTTP classes all taken from the app's HTTP library (the
 * pom's httpclient, ahead of android-all on the class path) and none from the few older ones that
 * android-all carries, so that HTTPS calls run through one library's classes.
 */
public class AppRunner extends RobolectricTestRunner {
    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Building on the parent's configuration for this method keeps every other Robolectric
        // setting, and the trailing dot matches the whole package prefix.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.").build();
    }
}
