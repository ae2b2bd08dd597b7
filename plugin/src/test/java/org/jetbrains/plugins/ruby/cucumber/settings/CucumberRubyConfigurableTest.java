package org.jetbrains.plugins.ruby.cucumber.settings;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import org.junit.jupiter.api.Test;

import javax.swing.JComponent;

import static org.junit.jupiter.api.Assertions.*;

/** The Cucumber settings page, as the descriptor registers it. */
class CucumberRubyConfigurableTest {
  @Test
  void thePageIsNamedFromItsBundleAndKeepsOnePanel() {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    CucumberRubyConfigurable page = (CucumberRubyConfigurable)registry.getExtensions("com.intellij.projectConfigurable").stream()
      .filter(r -> CucumberRubyConfigurable.class.getName().equals(r.getClassName()))
      .map(registry::getInstance).findFirst().orElseThrow();
    assertEquals("ruby.cucumber.id", page.getId());
    assertEquals("Cucumber", page.getDisplayName());
    JComponent panel = page.createComponent();
    assertNotNull(panel);
    assertSame(panel, page.createComponent());
    assertFalse(page.isModified());
  }
}
