/*
 * Checks that, for a module with no Web Flow setup, the flow definitions service and the diagram
 * wrapper built on the same module both come back empty.
 */
package com.intellij.spring.webflow.model.impl;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.openapi.module.Module;
import com.intellij.spring.webflow.diagram.beans.wrappers.WebflowModuleWrapper;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class FlowDefinitionCollectorTest {
  @Test
  void aModuleWithoutWebFlowHasNoFlowDefinitionsAndItsDiagramNoFlows() {
    Module module = new Module() {
      @Override
      public <T> T getService(@NotNull Class<T> serviceClass) {
        // Hands every service lookup to the plugin descriptor registry at the "module" level, so
        // the service registered for the class is used.
        return PluginDescriptorRegistry.getInstance().getService(this, serviceClass, "module");
      }
    };
    assertTrue(FlowDefinitionsService.getInstance(module).getFlowDefinitions().isEmpty());
    assertTrue(new WebflowModuleWrapper(module).getFlowModels().isEmpty());
  }
}
