/*
 * Configures the console for JavaScript test runs. It gathers stack-trace filters into one
 * composite filter and supplies a converter that turns test-runner output into test events. When
 * the converter gets a processor, it registers the run with JSTestFailedLineManager, passing the
 * composite filter and the optional Node target run. If the location provider reports that URLs
 * begin with the test file path, the converter also writes each finished test's state under a
 * second URL with that leading part removed. getErrorNavigatable asks the same manager for a
 * test's failed line, but only once at least one filter has been added.
 */
package com.intellij.javascript.testing;

import com.intellij.execution.Executor;
import com.intellij.execution.Location;
import com.intellij.execution.TestStateStorage;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.filters.CompositeFilter;
import com.intellij.execution.filters.Filter;
import com.intellij.execution.testframework.TestConsoleProperties;
import com.intellij.execution.testframework.sm.SMCustomMessagesParsing;
import com.intellij.execution.testframework.sm.runner.GeneralTestEventsProcessor;
import com.intellij.execution.testframework.sm.runner.OutputToGeneralTestEventsConverter;
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties;
import com.intellij.execution.testframework.sm.runner.SMTRunnerEventsAdapter;
import com.intellij.execution.testframework.sm.runner.SMTestProxy;
import com.intellij.javascript.nodejs.execution.NodeTargetRun;
import com.intellij.javascript.testFramework.navigation.JSTestLocationProvider;
import com.intellij.javascript.testFramework.util.EscapeUtils;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.pom.Navigatable;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JsTestConsoleProperties extends SMTRunnerConsoleProperties implements SMCustomMessagesParsing {

  /**
   * Converter created by createTestEventsConverter; it reads the project, the filter and the
   * target run from the owning properties.
   */
  public static class JSTestEventsConverter extends OutputToGeneralTestEventsConverter {
    /**
     * True only when the properties' test locator is a JSTestLocationProvider that reports
     * location URLs starting with the test file path.
     */
    private final boolean myLocationUrlStartedWithTestFilePath;
    @Nullable private final Project myProject;
    @Nullable private final Filter myStackTraceFilter;
    @Nullable private JsTestConsoleProperties myConsoleProperties;

    /**
     * Leaves the project and the filter null, so setProcessor skips the failed-line registration
     * and the extra state records for converters built this way.
     */
    @Deprecated
    public JSTestEventsConverter(String testFrameworkName, boolean stdinEnabled) {
      super(testFrameworkName, false, false, false);
      myProject = null;
      myStackTraceFilter = null;
      myLocationUrlStartedWithTestFilePath = false;
    }

    protected JSTestEventsConverter(@NotNull JsTestConsoleProperties consoleProperties) {
      // The last flag is true exactly when the test tree is not id-based.
      super(consoleProperties.getTestFrameworkName(), true, false, !consoleProperties.isIdBasedTestTree());
      myConsoleProperties = consoleProperties;
      myProject = consoleProperties.getProject();
      myStackTraceFilter = consoleProperties.myStackTraceFilter;
      if (consoleProperties.getTestLocator() instanceof JSTestLocationProvider) {
        JSTestLocationProvider jsTestLocationProvider = (JSTestLocationProvider)consoleProperties.getTestLocator();
        myLocationUrlStartedWithTestFilePath = jsTestLocationProvider.isLocationUrlStartedWithTestFilePath();
      }
      else {
        myLocationUrlStartedWithTestFilePath = false;
      }
    }

    @Override
    public void setProcessor(@Nullable GeneralTestEventsProcessor processor) {
      // All three values are set only by the protected constructor, and a null processor skips the
      // block as well.
      if (processor != null && myProject != null && myStackTraceFilter != null) {
        NodeTargetRun run = myConsoleProperties != null ? myConsoleProperties.getTargetRun() : null;
        JSTestFailedLineManager
          .getInstance(myProject).onTestConfigurationStarted(processor, myStackTraceFilter, run);
        if (myLocationUrlStartedWithTestFilePath) {
          registerLocationUrlWithoutTestFilePath(processor);
        }
      }
      // Runs whether or not the registration above happened.
      super.setProcessor(processor);
    }

    private void registerLocationUrlWithoutTestFilePath(@NotNull GeneralTestEventsProcessor processor) {
      processor.addEventsListener(new SMTRunnerEventsAdapter() {
        @Override
        public void onTestFinished(@NotNull SMTestProxy test) {
          // Only passed tests are recorded here; failed and ignored tests are recorded by their
          // own callbacks, and suites are recorded on finish whatever their outcome.
          if (test.isPassed()) {
            registerLocationUrlWithoutTestFilePath(test);
          }
        }

        @Override
        public void onTestFailed(@NotNull SMTestProxy test) {
          registerLocationUrlWithoutTestFilePath(test);
        }

        @Override
        public void onTestIgnored(@NotNull SMTestProxy test) {
          registerLocationUrlWithoutTestFilePath(test);
        }

        @Override
        public void onSuiteFinished(@NotNull SMTestProxy suite) {
          registerLocationUrlWithoutTestFilePath(suite);
        }
      });
    }

    private void registerLocationUrlWithoutTestFilePath(@NotNull SMTestProxy test) {
      // Null for protocols other than test or suite, and for paths that split into a single part;
      // nothing is written in those cases.
      String locationUrlWithoutTestFilePath = removeTestFilePath(test.getLocationUrl());
      if (locationUrlWithoutTestFilePath != null) {
        TestStateStorage instance = TestStateStorage.getInstance(myProject);
        // Stores the test's magnitude and the current time; the remaining record fields are fixed
        // at 0, -1 and null.
        instance.writeState(locationUrlWithoutTestFilePath, new TestStateStorage.Record(test.getMagnitude(), new Date(), 0, -1, null, null, null));
      }
    }

    @Nullable
    private static String removeTestFilePath(@Nullable String locationUrl) {
      //test://some/file/path.test.method
      if (locationUrl != null) {
        String protocol = VirtualFileManager.extractProtocol(locationUrl);
        if ("test".equals(protocol) || "suite".equals(protocol)) {
          String path = VirtualFileManager.extractPath(locationUrl);
          List<String> list = EscapeUtils.split(path, '.');
          if (list.size() > 1) {
            return protocol + "://" + EscapeUtils.join(list.subList(1, list.size()), '.');
          }
        }
      }
      return null;
    }
  }

  /**
   * The same object is handed to every converter, so filters added later are also seen by existing
   * converters.
   */
  private final CompositeFilter myStackTraceFilter;
  private final @Nullable NodeTargetRun myTargetRun;

  public JsTestConsoleProperties(@NotNull RunConfiguration config, @NotNull String testFrameworkName, @NotNull Executor executor) {
    this(config, testFrameworkName, executor, null);
  }

  public JsTestConsoleProperties(@NotNull RunConfiguration config,
                                 @NotNull String testFrameworkName,
                                 @NotNull Executor executor,
                                 @Nullable NodeTargetRun targetRun) {
    super(config, testFrameworkName, executor);
    myTargetRun = targetRun;
    // Starts empty, so getErrorNavigatable returns null until addStackTraceFilter is called.
    myStackTraceFilter = new CompositeFilter(config.getProject());
  }


  public void addStackTraceFilter(@NotNull Filter filter) {
    myStackTraceFilter.addFilter(filter);
  }

  @NotNull
  public List<Filter> getStackTrackFilters() {
    List<Filter> filters = myStackTraceFilter.getFilters();
    return filters;
  }

  @Override
  @Nullable
  public Navigatable getErrorNavigatable(@NotNull Location<?> location, @NotNull String stacktrace) {
    // With no filters registered, no failed-line lookup is attempted.
    if (myStackTraceFilter.isEmpty()) {
      return null;
    }

    JSTestFailedLineManager manager = JSTestFailedLineManager.getInstance(getProject());
    JSTestFailedLineManager.ResolveResult result = manager.findFailedLineForTest(location.getPsiElement());

    // A test with no resolved failed line gives null.
    return result != null ? result.getDescriptor() : null;
  }

  @Override
  public OutputToGeneralTestEventsConverter createTestEventsConverter(@NotNull String testFrameworkName,
                                                                      @NotNull TestConsoleProperties consoleProperties) {
    // The cast throws ClassCastException if the given properties are not a
    // JsTestConsoleProperties.
    return new JSTestEventsConverter((JsTestConsoleProperties)consoleProperties);
  }

  public @Nullable NodeTargetRun getTargetRun() {
    return myTargetRun;
  }
}
