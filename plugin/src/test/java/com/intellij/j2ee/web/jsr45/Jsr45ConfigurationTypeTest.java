/*
 * Tests that the JSR45 run configuration type is registered under its saved id, with its display
 * name, description and shared server integration. It also checks that each of its factories makes
 * templates of this type for the given project.
 */
package com.intellij.j2ee.web.jsr45;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class Jsr45ConfigurationTypeTest {
  @Test
  void typeIsRegisteredUnderItsSavedIdAndBuildsTemplatesWithTheSharedIntegration() {
    JSR45ConfigurationType type =
      ExtensionPointName.<ConfigurationType>create("com.intellij.configurationType").findExtensionOrFail(JSR45ConfigurationType.class);
    // The id is a '#' followed by a factory class name, not the type's own class name.
    assertEquals("#com.intellij.j2ee.web.jsr45.JSR45ConfigurationFactory", type.getId());
    assertEquals("JSR45 Compatible Server", type.getDisplayName());
    assertEquals("JSR45 compatible server run configuration", type.getConfigurationTypeDescription());
    // The integration is the JSR45ServerManager singleton instance, checked by identity.
    assertSame(JSR45ServerManager.getInstance(), type.getIntegration());
    // the local and the remote factory each give a template of the type, for the project
    Project project = ProjectManager.getInstance().getDefaultProject();
    ConfigurationFactory[] factories = type.getConfigurationFactories();
    // Exactly two factories are expected.
    assertEquals(2, factories.length);
    for (ConfigurationFactory factory : factories) {
      RunConfiguration template = factory.createTemplateConfiguration(project);
      assertSame(type, template.getType());
      assertSame(project, template.getProject());
    }
  }
}
