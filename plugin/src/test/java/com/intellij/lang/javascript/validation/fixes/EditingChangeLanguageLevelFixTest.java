/*
 * Checks which language level ChangeLanguageLevelFix proposes for a feature given the current
 * level, and the name the fix shows.
 */
package com.intellij.lang.javascript.validation.fixes;

import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.dialects.JSLanguageLevel;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class EditingChangeLanguageLevelFixTest {
  @Test
  void featureOfTheNewerLevelProposesIt() {
    JSLanguageFeature feature = JSLanguageFeature.CLASSES;
    // Guards the premise: JS_1_8_5 must really support CLASSES for the expected answer below to
    // mean anything.
    assertTrue(JSLanguageLevel.JS_1_8_5.getDialect().getOptionHolder().hasFeature(feature));
    assertEquals(JSLanguageLevel.JS_1_8_5, ChangeLanguageLevelFix.defineMinimalLanguageLevel(feature, JSLanguageLevel.ES6));
  }

  @Test
  void featureNoLevelHasFallsBackToTheOldest() {
    JSLanguageFeature feature = JSLanguageFeature.GENERICS;
    // GENERICS is missing from JS_1_8_5, and the expected answer then is ES5.
    assertFalse(JSLanguageLevel.JS_1_8_5.getDialect().getOptionHolder().hasFeature(feature));
    assertEquals(JSLanguageLevel.ES5, ChangeLanguageLevelFix.defineMinimalLanguageLevel(feature, JSLanguageLevel.ES6));
  }

  @Test
  void es5StartAlwaysProposesJs185() {
    // Starting from ES5, JS_1_8_5 is expected even though it lacks GENERICS.
    assertEquals(JSLanguageLevel.JS_1_8_5, ChangeLanguageLevelFix.defineMinimalLanguageLevel(JSLanguageFeature.GENERICS, JSLanguageLevel.ES5));
  }

  @Test
  void nameCarriesTheProposedLevel() {
    ChangeLanguageLevelFix fix = new ChangeLanguageLevelFix(JSLanguageLevel.JSX);
    // The name is the fixed prefix followed by the level's toString.
    assertEquals("Change JavaScript Version to " + JSLanguageLevel.JSX, fix.getName());
  }
}
