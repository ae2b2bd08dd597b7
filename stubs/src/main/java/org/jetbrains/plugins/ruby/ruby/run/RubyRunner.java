// Stand-in for the host: the Ruby engine's runner of an SDK's processes (maps nothing here).
package org.jetbrains.plugins.ruby.ruby.run;

import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.util.PathMappingSettings;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RubyRunner {
  default @NotNull PathMappingSettings customizePathMappings(@NotNull PathMappingSettings mappings) {
    return mappings;
  }

  default @NotNull PathMappingSettings addDefaultMappings(@Nullable PathMappingSettings mappings) {
    return mappings != null ? mappings : new PathMappingSettings();
  }

  static @NotNull RubyRunner notNullFrom(@NotNull Sdk sdk) {
    return new RubyRunner() { };
  }
}
