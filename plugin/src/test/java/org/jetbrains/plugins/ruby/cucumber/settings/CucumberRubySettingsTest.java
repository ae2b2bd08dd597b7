/*
 * Checks the settings service that lists the gems whose step definitions are indexed. The test
 * reads the storage id of the shared instance and the defaults of a new instance, then loads an
 * empty state. Loading must install a new list object, so the list obtained before the load keeps
 * its local addition.
 */
package org.jetbrains.plugins.ruby.cucumber.settings;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The Cucumber settings service: the gems whose step definitions are indexed. */
class CucumberRubySettingsTest {
  @Test
  void theDefaultGemsAreKnownAndLoadingReplacesTheList() {
    CucumberRubySettings settings = CucumberRubySettings.getInstance();
    assertEquals("RUBY_CUCUMBER_SETTINGS_STORAGE_ID", settings.getID());

    CucumberRubySettings fresh = new CucumberRubySettings();
    List<String> gems = fresh.getGemsToImportStepDefs();
    assertTrue(gems.containsAll(List.of("aruba", "factory_girl", "json_spec")), gems.toString());
    gems.add("spinach");

    // Loading an empty "state" element gives back a different list object, so the "spinach" added
    // to the earlier list does not reach the new one.
    fresh.loadState(new Element("state"));
    assertNotSame(gems, fresh.getGemsToImportStepDefs());
    assertTrue(gems.contains("spinach"));
  }
}
