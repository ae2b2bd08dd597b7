// Stand-in for the host: the Ruby plug-in's base of Ruby run configurations.
package org.jetbrains.plugins.ruby.ruby.run.configuration;

import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractRubyRunConfiguration<T> implements RunConfiguration {
  private final Map<Key<?>, Object> myCopyableUserData = new HashMap<>();

  public static boolean isScratchRunConfiguration(@NotNull AbstractRubyRunConfiguration<?> configuration) {
    return false;
  }

  public @Nullable Sdk getSdk() {
    return null;
  }

  public @Nullable Module getModule() {
    return null;
  }

  public boolean shouldUseAlternativeSdk() {
    return false;
  }

  public @Nullable ConfigurationType getType() {
    return null;
  }

  public <V> void putCopyableUserData(@NotNull Key<V> key, @Nullable V value) {
    myCopyableUserData.put(key, value);
  }

  public @Nullable com.intellij.execution.configurations.ConfigurationFactory getFactory() {
    return null;
  }

  /** The configuration's own checks, as the host runs them on the settings: a failed check is a configuration error. */
  public void checkConfiguration() throws com.intellij.execution.configurations.RuntimeConfigurationException {
    try {
      validateConfiguration(false);
    }
    catch (com.intellij.execution.configurations.RuntimeConfigurationException e) {
      throw e;
    }
    catch (Exception e) {
      throw new com.intellij.execution.configurations.RuntimeConfigurationException(e.getMessage());
    }
  }

  /** The checks of a configuration of this kind (none in the base); at run time a failed one is an execution error. */
  protected void validateConfiguration(boolean isExecution) throws Exception {
  }
}
