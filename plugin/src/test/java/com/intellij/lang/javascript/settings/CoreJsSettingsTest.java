/*
 * Tests the project's JavaScript root configuration and the settings page that edits it. Both
 * share the default project, whose stored language level is cleared before each test. They check
 * that the page compares itself with storage, how a null level is stored, and how the two boolean
 * options are read from PropertiesComponent.
 */
package com.intellij.lang.javascript.settings;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.lang.javascript.dialects.JSLanguageLevel;
import com.intellij.lang.javascript.library.JSLibraryMappings;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The JavaScript settings page: the project's stored language level and options, and the page that edits them. */
class CoreJsSettingsTest {
  private final Project project = ProjectManager.getInstance().getDefaultProject();
  private JSRootConfiguration configuration;

  @BeforeEach
  void clearStoredLevel() {
    configuration = JSRootConfiguration.getInstance(project);
    // The default project and its configuration outlive each test instance, so the level stored by
    // one test is cleared before the next one runs.
    configuration.unsetLanguageLevel();
  }

  @Test
  void pageShowsStoredLevelAndNothingStoredCountsAsDefault() throws Exception {
    assertInstanceOf(JSRootConfigurationImpl.class, configuration);
    JSRootConfigurable page = new JSRootConfigurable(project);
    // The page's component is created before reset and isModified compare it with the stored
    // configuration.
    assertNotNull(page.createComponent());
    page.reset();
    assertFalse(page.isModified(), "a fresh project showing the default level is unchanged");

    configuration.storeLanguageLevel(JSLanguageLevel.ES5);
    // Storing ES5 directly in the configuration makes the page differ from storage until reset
    // reloads it.
    assertTrue(page.isModified());
    page.reset();
    assertFalse(page.isModified());
    page.apply();
    assertEquals(JSLanguageLevel.ES5, configuration.getLanguageLevel());
    // Applying the level also associates the matching library with the project.
    assertTrue(JSLibraryMappings.getInstance(project).isAssociatedWithProject("HTML5 / EcmaScript 5"));
  }

  @Test
  void nullLevelClearsTheStoredOne() {
    configuration.storeLanguageLevel(JSLanguageLevel.ES5);
    // Storing null removes the stored id, and getLanguageLevel then falls back to DEFAULT.
    configuration.storeLanguageLevel(null);
    assertNull(configuration.loadLanguageLevelId());
    assertEquals(JSLanguageLevel.DEFAULT, configuration.getLanguageLevel());
  }

  @Test
  void optionsFallBackToTheirDefaultsAndReadOnlyTrueAsTrue() {
    PropertiesComponent properties = PropertiesComponent.getInstance(project);
    // With both properties removed the options fall back to their defaults: prefer-strict false
    // and weaker completion guess true.
    properties.unsetValue(JSRootConfigurationImpl.JS_PREFER_STRICT_PROPERTY_NAME);
    properties.unsetValue(JSRootConfigurationImpl.JS_WEAKER_COMPLETION_TYPE_GUESS_PROPERTY_NAME);
    assertFalse(configuration.getPreferStrict());
    assertTrue(configuration.isWeakerCompletionTypeGuess());

    // The uppercase "TRUE" still reads as true. A value such as "yes" is not true, so the weaker
    // guess becomes false.
    properties.setValue(JSRootConfigurationImpl.JS_PREFER_STRICT_PROPERTY_NAME, "TRUE");
    assertTrue(configuration.getPreferStrict());
    properties.setValue(JSRootConfigurationImpl.JS_WEAKER_COMPLETION_TYPE_GUESS_PROPERTY_NAME, "yes");
    assertFalse(configuration.isWeakerCompletionTypeGuess());
  }
}
