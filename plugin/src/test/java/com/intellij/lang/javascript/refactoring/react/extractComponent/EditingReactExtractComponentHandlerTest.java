/*
 * Checks how the extract-component handler stores the last chosen component kind in
 * application-wide properties under COMPONENT_TYPE_PROPERTY_KEY, and reads it back. Those
 * properties outlive a single test, so forget unsets the key after each one. Without it, the
 * Function choice from one test would carry into the tests that expect the default.
 */
package com.intellij.lang.javascript.refactoring.react.extractComponent;

import com.intellij.ide.util.PropertiesComponent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The extract-component refactoring remembers the component kind chosen last and falls back to a class component. */
class EditingReactExtractComponentHandlerTest {
  @AfterEach
  void forget() {
    PropertiesComponent.getInstance().unsetValue(ReactExtractComponentHandler.COMPONENT_TYPE_PROPERTY_KEY);
  }

  @Test
  void kindChosenLastIsOfferedAgain() {
    ReactExtractComponentHandler.setLastComponentType(ReactExtractComponentHandler.ComponentType.Function);
    assertEquals(ReactExtractComponentHandler.ComponentType.Function, ReactExtractComponentHandler.getLastComponentType());
  }

  @Test
  void nothingStoredGivesClassComponent() {
    assertEquals(ReactExtractComponentHandler.ComponentType.Class, ReactExtractComponentHandler.getLastComponentType());
  }

  @Test
  void storedTextThatNamesNoKindGivesClassComponent() {
    // the description ("Functional") is no constant name
    PropertiesComponent.getInstance().setValue(ReactExtractComponentHandler.COMPONENT_TYPE_PROPERTY_KEY, "Functional");
    assertEquals(ReactExtractComponentHandler.ComponentType.Class, ReactExtractComponentHandler.getLastComponentType());
  }
}
