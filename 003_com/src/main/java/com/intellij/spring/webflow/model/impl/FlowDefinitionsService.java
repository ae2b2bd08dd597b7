/*
 * A per-module service that asks FlowDefinitionCollector for the module's flow definitions on each
 * getFlowDefinitions call; it keeps only the module, never a list of results.
 */
package com.intellij.spring.webflow.model.impl;

import com.intellij.openapi.module.Module;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A module's flow definitions (a module service).
 */
public final class FlowDefinitionsService {
  private final Module myModule;

  public FlowDefinitionsService(@NotNull Module module) {
    myModule = module;
  }

  public static @NotNull FlowDefinitionsService getInstance(@NotNull Module module) {
    return module.getService(FlowDefinitionsService.class);
  }

  public @NotNull List<FlowDefinition> getFlowDefinitions() {
    return FlowDefinitionCollector.forModule(myModule);
  }
}
