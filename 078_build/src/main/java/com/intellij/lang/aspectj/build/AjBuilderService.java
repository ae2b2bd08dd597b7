package com.intellij.lang.aspectj.build;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.jps.incremental.BuilderService;
import org.jetbrains.jps.incremental.ModuleLevelBuilder;

import java.util.List;

/**
 * Hands the AspectJ builders to the build process: ajc compiles in place of javac, then the weaver runs over the classes.
 */
public class AjBuilderService extends BuilderService {
  @Override
  public @NotNull List<? extends ModuleLevelBuilder> createModuleLevelBuilders() {
    return List.of(new AjTranslatingBuilder(), new AjWeavingBuilder());
  }
}
