/*
 * An anonymous subclass of the mappings configurable uses its instance initializer to call the
 * protected getParameter and renderValue. It renders one language level into a container that
 * collects every appended fragment, then compares the collected text with that level's toString.
 */
package com.intellij.lang.javascript.settings;

import com.intellij.lang.javascript.dialects.JSLanguageLevel;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Key;
import com.intellij.ui.ColoredTextContainer;
import com.intellij.ui.SimpleTextAttributes;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The language-level mappings page edits directories only, offers no project row, and shows each level by its name.
 */
class CoreJSDialectMappingsConfigurableTest {
  @Test
  void pageParametersAndRendering() {
    StringBuilder shown = new StringBuilder();
    new JSDialectMappingsConfigurable(ProjectManager.getInstance().getDefaultProject()) {
      {
        // These assertions run inside the anonymous subclass's initializer block, which executes
        // during construction right after the superclass constructor.
        assertEquals(Boolean.TRUE, getParameter(ONLY_DIRECTORIES));
        assertEquals(Boolean.FALSE, getParameter(ADD_PROJECT_MAPPING));
        assertEquals("JavaScript Language Version", getParameter(MAPPING_TITLE));
        // A key that was never set up returns null.
        assertNull(getParameter(Key.create("unknown")));
        renderValue(null, JSLanguageLevel.JSX, new ColoredTextContainer() {
          @Override
          public void append(String fragment, SimpleTextAttributes attributes) {
            shown.append(fragment);
          }
        });
      }
    };
    // The rendered text must equal the level's toString exactly, with no extra fragments.
    assertEquals(JSLanguageLevel.JSX.toString(), shown.toString());
  }
}
