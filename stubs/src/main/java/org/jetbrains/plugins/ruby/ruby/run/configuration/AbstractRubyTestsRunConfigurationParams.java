// Stand-in for the host: the Ruby plug-in's settings of test run configurations.
package org.jetbrains.plugins.ruby.ruby.run.configuration;

public interface AbstractRubyTestsRunConfigurationParams {
  enum TestType { ALL_IN_FOLDER, TEST_SCRIPT, TEST_CLASS, TEST_METHOD }
}
