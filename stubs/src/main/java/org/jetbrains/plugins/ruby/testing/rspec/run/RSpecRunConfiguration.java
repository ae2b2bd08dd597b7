// Stand-in for the host: the Ruby plug-in's RSpec run configuration.
package org.jetbrains.plugins.ruby.testing.rspec.run;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.run.configuration.AbstractRubyRunConfiguration;
import org.jetbrains.plugins.ruby.ruby.run.configuration.AbstractRubyTestsRunConfigurationParams;

public abstract class RSpecRunConfiguration extends AbstractRubyRunConfiguration<Object> {
  public @NotNull AbstractRubyTestsRunConfigurationParams.TestType getTestType() {
    return AbstractRubyTestsRunConfigurationParams.TestType.TEST_SCRIPT;
  }
}
