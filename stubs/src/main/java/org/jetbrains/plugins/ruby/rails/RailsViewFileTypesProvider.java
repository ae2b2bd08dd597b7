// Stand-in for the host: the Ruby plug-in's point for template languages that Rails views may be written in.
package org.jetbrains.plugins.ruby.rails;

import com.intellij.lang.Language;
import com.intellij.openapi.extensions.ExtensionPointName;
import org.jetbrains.annotations.NotNull;

import java.util.Set;

public interface RailsViewFileTypesProvider {
  ExtensionPointName<RailsViewFileTypesProvider> EP_NAME = ExtensionPointName.create("org.jetbrains.plugins.ruby.rails.viewFileTypesProvider");

  @NotNull Set<Language> getViewLanguages();
}
