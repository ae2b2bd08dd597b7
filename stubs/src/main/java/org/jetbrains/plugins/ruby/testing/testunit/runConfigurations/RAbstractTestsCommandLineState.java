// Stand-in for the host: the Ruby plug-in's base of the states that start Ruby test runs.
package org.jetbrains.plugins.ruby.testing.testunit.runConfigurations;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.CommandLineState;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.ParamsGroup;
import com.intellij.execution.runners.ExecutionEnvironment;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.run.configuration.AbstractRubyRunConfiguration;
import org.jetbrains.plugins.ruby.ruby.run.configuration.RubyCommandLineData;

import java.util.regex.Pattern;

public abstract class RAbstractTestsCommandLineState extends CommandLineState {
  private final AbstractRubyRunConfiguration<?> myConfig;

  protected RAbstractTestsCommandLineState(AbstractRubyRunConfiguration<?> config, ExecutionEnvironment env) {
    super(env);
    myConfig = config;
  }

  public AbstractRubyRunConfiguration<?> getConfig() {
    return myConfig;
  }

  protected abstract RubyCommandLineData createRunCommandLine() throws ExecutionException;

  protected abstract @NotNull String getFrameworkName();

  protected boolean shouldAttachTestRunnerConsole() {
    return true;
  }

  protected @Nullable String getRunnerId() {
    return null;
  }

  protected @NotNull RubyCommandLineData createDefaultCommandLine(AbstractRubyRunConfiguration<?> config, @Nullable String runnerId)
    throws ExecutionException {
    RubyCommandLineData data = new RubyCommandLineData();
    data.putUserData(RubyCommandLineData.COMMAND_LINE_KEY, new GeneralCommandLine());
    return data;
  }

  protected static @NotNull ParamsGroup addExecutionScriptGroup(@NotNull String groupId, RubyCommandLineData data,
                                                                @NotNull GeneralCommandLine commandLine, @NotNull String scriptPath) {
    ParamsGroup group = commandLine.getParametersList().addParamsGroup(groupId);
    group.addParameter(scriptPath);
    return group;
  }

  /** A gem version as the argument "_1.2.3_" that RubyGems' executables read. */
  protected static @NotNull String asGemVersionCmdlineArgument(@NotNull String version) {
    return "_" + version + "_";
  }

  protected boolean preLoaderAllowed() {
    return preLoaderAllowed(getRunnerId());
  }

  protected static boolean preLoaderAllowed(@Nullable String runnerId) {
    return true;
  }

  /** Whether the option key stands among the options as a word of its own. */
  protected static boolean containsOptionKey(@Nullable String options, @NotNull String key) {
    return options != null && Pattern.compile("(^|\\s)" + Pattern.quote(key) + "(\\s|=|$)").matcher(options).find();
  }

  /** Splits the options at spaces and adds them to the group. */
  protected static void addParams(@NotNull ParamsGroup group, @Nullable String options) {
    if (options == null) return;
    for (String option : options.trim().split("\\s+")) {
      if (!option.isEmpty()) group.addParameter(option);
    }
  }
}
