package com.intellij.spring.webflow.model.impl;

import com.intellij.openapi.module.Module;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class FlowDefinitionCollectorTest {
  @Test
  void aModuleWithoutWebFlowHasNoFlowDefinitions() {
    Module module = new Module() {
      @Override
      public <T> T getService(@NotNull Class<T> serviceClass) {
        return null;
      }
    };
    assertTrue(FlowDefinitionCollector.forModule(module).isEmpty());
  }
}
