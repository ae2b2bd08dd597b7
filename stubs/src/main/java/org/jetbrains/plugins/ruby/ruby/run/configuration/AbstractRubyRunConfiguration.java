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
}
