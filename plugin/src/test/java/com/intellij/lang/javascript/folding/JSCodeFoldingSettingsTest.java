/*
 * Checks the JavaScript folding settings both as an application service and as persisted state.
 * The first test looks the service up two ways and finds the options page among the registered
 * folding option providers. The second checks defaults and shows that the method-collapse option
 * lives in the editor's shared folding settings, putting the shared value back afterwards. The
 * third loads one instance's state into another.
 */
package com.intellij.lang.javascript.folding;

import com.intellij.codeInsight.folding.CodeFoldingSettings;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class JSCodeFoldingSettingsTest {
  @Test
  void theDescriptorJoinsTheSettingsAndTheirOptionsPage() {
    JSCodeFoldingSettings settings = JSCodeFoldingSettings.getInstance();
    // getInstance hands out the registered application service itself, not a new object.
    assertSame(settings, ApplicationManager.getApplication().getService(JSCodeFoldingSettings.class));
    assertInstanceOf(JSCodeFoldingSettingsImpl.class, settings);
    // the page binds each check box to a field of the settings: a wrong field name fails here
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    List<PluginDescriptorRegistry.Registration> pages = registry.getExtensions("com.intellij.codeFoldingOptionsProvider");
    assertTrue(pages.stream().anyMatch(r -> registry.getInstance(r) instanceof JSCodeFoldingOptionsProvider));
  }

  @Test
  void importsFoldByDefaultAndSharedOptionsGoToTheEditorsSettings() {
    JSCodeFoldingSettingsImpl settings = new JSCodeFoldingSettingsImpl();
    assertTrue(settings.isCollapseJSImports());
    assertTrue(settings.isCollapseTSImports());
    // Object, array and XML literals start unfolded.
    assertFalse(settings.isCollapseObjectLiterals() || settings.isCollapseArrayLiterals() || settings.isCollapseXmlLiterals());

    // The shared editor option outlives this test, so its value is saved here and put back in
    // finally.
    boolean old = CodeFoldingSettings.getInstance().COLLAPSE_METHODS;
    try {
      settings.setCollapseMethods(!old);
      assertEquals(!old, CodeFoldingSettings.getInstance().COLLAPSE_METHODS);
      // A fresh instance sees the changed value, so the option is not held per instance.
      assertEquals(!old, new JSCodeFoldingSettingsImpl().isCollapseMethods());
    }
    finally {
      CodeFoldingSettings.getInstance().COLLAPSE_METHODS = old;
    }
  }

  @Test
  void loadingStateCopiesIntoTheLiveInstance() {
    JSCodeFoldingSettingsImpl saved = new JSCodeFoldingSettingsImpl();
    saved.setCollapseObjectLiterals(true);
    saved.setCollapseJSImports(false);
    JSCodeFoldingSettingsImpl live = new JSCodeFoldingSettingsImpl();
    live.loadState(saved);
    // getState returns the instance itself, so the loaded values are read back through the live
    // object.
    assertSame(live, live.getState());
    assertTrue(live.isCollapseObjectLiterals());
    assertFalse(live.isCollapseJSImports());
  }
}
