/*
 * Checks the Cucumber settings page that the descriptor registers as a project configurable. The
 * test reads its id and display name and checks that the panel is built once. It then edits the
 * gems text area, applies and resets the change, and compares the result with the shared settings
 * service. A finally block puts the service's gem list back, because the service instance is
 * shared.
 */
package org.jetbrains.plugins.ruby.cucumber.settings;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import org.junit.jupiter.api.Test;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The Cucumber settings page, as the descriptor registers it. */
class CucumberRubyConfigurableTest {
  @Test
  void thePageShowsTheSettingsGemsAndAppliesTheEditedList() throws Exception {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    CucumberRubyConfigurable page = (CucumberRubyConfigurable)registry.getExtensions("com.intellij.projectConfigurable").stream()
      .filter(r -> CucumberRubyConfigurable.class.getName().equals(r.getClassName()))
      .map(registry::getInstance).findFirst().orElseThrow();
    assertEquals("ruby.cucumber.id", page.getId());
    assertEquals("Cucumber", page.getDisplayName());
    JComponent panel = page.createComponent();
    // A second createComponent call returns the same panel, so the text area located below is the
    // one the page applies from.
    assertSame(panel, page.createComponent());

    CucumberRubySettings settings = CucumberRubySettings.getInstance();
    List<String> before = settings.getGemsToImportStepDefs();
    // The gems editor is the view of the scroll pane that is the panel's second child.
    JTextArea gems = (JTextArea)((JScrollPane)panel.getComponent(1)).getViewport().getView();
    try {
      assertEquals(String.join("\n", before), gems.getText());
      assertFalse(page.isModified());

      // On apply, "aruba\n\n  spinach \n" becomes [aruba, spinach]: the blank line is dropped and
      // surrounding spaces are trimmed.
      gems.setText("aruba\n\n  spinach \n");
      assertTrue(page.isModified());
      page.apply();
      assertEquals(List.of("aruba", "spinach"), settings.getGemsToImportStepDefs());
      assertFalse(page.isModified());

      gems.setText("");
      // Reset rewrites the emptied text area from the applied list, joining its entries with
      // newlines.
      page.reset();
      assertEquals("aruba\nspinach", gems.getText());
    }
    finally {
      // Writes the field directly, so the shared settings instance gets back the list it had
      // before the test.
      settings.myGemsToImportStepDefs = new ArrayList<>(before);
    }
  }
}
