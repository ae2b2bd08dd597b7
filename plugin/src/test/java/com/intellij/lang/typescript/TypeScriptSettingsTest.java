/*
 * Checks that the settings service is a single instance per project, that new settings default to
 * config use and to reference-path checking, and that the state survives an XML round trip.
 */
package com.intellij.lang.typescript;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.util.xmlb.XmlSerializer;
import org.jdom.Element;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The TypeScript settings: the project service the descriptor registers, its defaults and its stored state. */
class TypeScriptSettingsTest {
  @Test
  void settingsAreStoredAndReadBack() {
    Project project = ProjectManager.getInstance().getDefaultProject();
    TypeScriptSettings settings = TypeScriptSettings.getSettings(project);
    assertNotNull(settings);
    assertSame(settings, TypeScriptSettings.getSettings(project));

    TypeScriptSettings fresh = new TypeScriptSettings();
    assertTrue(fresh.isEnabledConfig());
    assertTrue(fresh.isCheckReferencePaths());

    // Only use-config changes. After serializing and deserializing, loaded reports it off, while
    // reference-path checking keeps its default of true.
    fresh.setUseConfig(false);
    Element stored = XmlSerializer.serialize(fresh.getState(), null);
    TypeScriptSettings loaded = new TypeScriptSettings();
    loaded.loadState(XmlSerializer.deserialize(stored, TypeScriptSettings.TypeScriptSettingsState.class));
    assertFalse(loaded.isEnabledConfig());
    assertTrue(loaded.isCheckReferencePaths());
  }
}
