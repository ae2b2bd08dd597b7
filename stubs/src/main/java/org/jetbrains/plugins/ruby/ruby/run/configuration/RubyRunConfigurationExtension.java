// Stand-in for the host: the Ruby plug-in's base of extensions that change Ruby run configurations.
package org.jetbrains.plugins.ruby.ruby.run.configuration;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Location;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.internal.statistic.beans.MetricEvent;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.util.InvalidDataException;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.Set;

public abstract class RubyRunConfigurationExtension {
  public abstract @NotNull String getSerializationId();

  public abstract boolean isApplicableFor(@NotNull AbstractRubyRunConfiguration<?> configuration);

  public abstract boolean isEnabledFor(@NotNull AbstractRubyRunConfiguration<?> applicableConfiguration, @Nullable RunnerSettings runnerSettings);

  public void attachToProcess(@NotNull AbstractRubyRunConfiguration<?> configuration, @NotNull ProcessHandler handler, @Nullable RunnerSettings runnerSettings) {
  }

  protected void readExternal(@NotNull AbstractRubyRunConfiguration<?> runConfiguration, @NotNull Element element) throws InvalidDataException {
  }

  protected void writeExternal(@NotNull AbstractRubyRunConfiguration<?> runConfiguration, @NotNull Element element) {
  }

  protected <T extends AbstractRubyRunConfiguration<?>> @Nullable SettingsEditor<T> createEditor(@NotNull T configuration) {
    return null;
  }

  protected @Nullable String getEditorTitle() {
    return null;
  }

  protected abstract void patchCommandLine(@NotNull AbstractRubyRunConfiguration<?> configuration, @Nullable RunnerSettings runnerSettings,
                                           @NotNull GeneralCommandLine cmdLine, @NotNull String runnerId) throws ExecutionException;

  public void validateConfiguration(@NotNull AbstractRubyRunConfiguration<?> configuration, boolean isExecution) throws Exception {
  }

  protected void extendCreatedConfiguration(@NotNull AbstractRubyRunConfiguration<?> configuration, @NotNull Location location) {
  }

  protected void extendTemplateConfiguration(@NotNull AbstractRubyRunConfiguration<?> configuration) {
  }

  public void logConfigurationSettingsChange(@NotNull AbstractRubyRunConfiguration<?> oldRunConfiguration,
                                             @NotNull AbstractRubyRunConfiguration<?> newRunConfiguration) {
  }

  public @NotNull Set<@NotNull MetricEvent> logConfigurationSettings(@NotNull List<@NotNull AbstractRubyRunConfiguration<?>> runConfigurationList) {
    return Set.of();
  }
}
