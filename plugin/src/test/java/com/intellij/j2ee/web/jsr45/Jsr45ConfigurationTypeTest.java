package com.intellij.j2ee.web.jsr45;

import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.openapi.extensions.ExtensionPointName;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class Jsr45ConfigurationTypeTest {
  @Test
  void typeIsRegisteredUnderItsSavedIdAndBuildsTemplatesWithTheSharedIntegration() {
    JSR45ConfigurationType type =
      ExtensionPointName.<ConfigurationType>create("com.intellij.configurationType").findExtensionOrFail(JSR45ConfigurationType.class);
    assertEquals("#com.intellij.j2ee.web.jsr45.JSR45ConfigurationFactory", type.getId());
    assertEquals("JSR45 Compatible Server", type.getDisplayName());
    assertEquals("JSR45 compatible server run configuration", type.getConfigurationTypeDescription());
    assertSame(JSR45ServerManager.getInstance(), type.getIntegration());
    assertNotNull(type.createJ2EEConfigurationTemplate(null, null, true));
  }
}
