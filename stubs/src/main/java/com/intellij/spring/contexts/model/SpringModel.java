// Stand-in for the host: the Spring model of one file set (or the unknown model).
package com.intellij.spring.contexts.model;

import com.intellij.spring.CommonSpringModel;
import com.intellij.spring.facet.SpringFileSet;
import org.jetbrains.annotations.Nullable;

/**
 * Accessors give null or empty sets; plug-in models carry file sets and profiles.
 */
public class SpringModel implements CommonSpringModel {
  public static final SpringModel UNKNOWN = new SpringModel();

  public @Nullable SpringFileSet getFileSet() {
    return null;
  }

  public @org.jetbrains.annotations.NotNull java.util.Set<String> getActiveProfiles() {
    return java.util.Collections.emptySet();
  }

  public @org.jetbrains.annotations.NotNull java.util.Set<CommonSpringModel> getModelsToProcess() {
    return java.util.Collections.emptySet();
  }

  public @org.jetbrains.annotations.NotNull java.util.Set<String> getAllProfiles() {
    return java.util.Collections.emptySet();
  }
}
