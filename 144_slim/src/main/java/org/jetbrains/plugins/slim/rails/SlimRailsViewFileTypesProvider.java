/*
 * Declares Slim as a Rails view language by returning a fixed one-element set holding the Slim
 * language.
 */
package org.jetbrains.plugins.slim.rails;

import com.intellij.lang.Language;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.rails.RailsViewFileTypesProvider;
import org.jetbrains.plugins.slim.SlimLanguage;

public class SlimRailsViewFileTypesProvider implements RailsViewFileTypesProvider {
  private static final Set<Language> slimFileTypeSet;

  static {
    // The set is built once and wrapped as unmodifiable, so every caller shares it and none can
    // add languages.
    slimFileTypeSet = Collections.unmodifiableSet(new HashSet<>(Collections.singletonList(SlimLanguage.INSTANCE)));
  }

  @NotNull
  public Set<Language> getViewLanguages() {
    return slimFileTypeSet;
  }
}
