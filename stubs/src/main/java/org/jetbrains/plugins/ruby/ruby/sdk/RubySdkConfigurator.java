// Stand-in for the host: the Ruby plug-in's per-SDK-kind configurator (none is found here).
package org.jetbrains.plugins.ruby.ruby.sdk;

import com.intellij.openapi.projectRoots.Sdk;
import org.jetbrains.annotations.Nullable;

public interface RubySdkConfigurator<T extends RubySdkAdditionalData> {
  boolean supportsGenericCoverageRunning();

  static @Nullable RubySdkConfigurator<RubySdkAdditionalData> from(@Nullable Sdk sdk) {
    return null;
  }
}
