package com.intellij.lang.aspectj.build.config;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-module AspectJ settings (the AspectJ facet), shared by the IDE and the build process.
 */
public class AjModuleSettings {
  public boolean weaveOnly = false;
  public boolean overrideAspectPath = false;
  public List<AjPathEntries.Entry> aspectPath = new ArrayList<>();
}
