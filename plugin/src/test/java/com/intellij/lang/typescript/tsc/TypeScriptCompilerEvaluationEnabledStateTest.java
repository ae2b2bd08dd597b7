/*
 * Writes a legacy choice into the registry option, reads it back through the enum constants, then
 * switches the choice with and without a Disposable. The legacy value is read once and cleared,
 * after which the stored flag alone decides; finally the flag is removed and the fallback registry
 * key reset so no choice outlives the test.
 */
package com.intellij.lang.typescript.tsc;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.registry.Registry;
import org.junit.jupiter.api.Test;

import static com.intellij.lang.typescript.tsc.TypeScriptCompilerEvaluationEnabledState.*;
import static org.junit.jupiter.api.Assertions.*;

/** The setting "type evaluation by the TypeScript service": the legacy registry option read once, then the stored feature flag. */
class TypeScriptCompilerEvaluationEnabledStateTest {
  private static final String FEATURE_KEY = "experimentalFeature.typescript.compiler.evaluation";

  @Test
  void legacyOptionIsConvertedOnceThenTheStoredFlagDecides() {
    // The value lists the choices with a star on the selected one, here Enabled with fallback.
    Registry.get("typescript.compiler.evaluation").setValue("[Enabled|Enabled with fallback*|Disabled]");
    try {
      assertTrue(ENABLED_WITH_FALLBACK.isSelected());
      assertFalse(ENABLED.isSelected());
      assertEquals("", Registry.get("typescript.compiler.evaluation").asString(), "the legacy value is cleared");

      Disposable disposable = Disposer.newDisposable();
      // The disposable ties this choice to its lifetime; disposing it brings back the choice made
      // before.
      DISABLED.setSelected(disposable);
      assertTrue(DISABLED.isSelected());
      Disposer.dispose(disposable);
      assertTrue(ENABLED_WITH_FALLBACK.isSelected(), "disposing restores the earlier choice");

      // A null disposable sets the choice with nothing to undo it later.
      ENABLED.setSelected(null);
      assertTrue(ENABLED.isSelected());

      // nothing stored: off outside the IDE that offers the experiment
      PropertiesComponent.getInstance().setValue(FEATURE_KEY, null);
      assertTrue(DISABLED.isSelected());
    }
    finally {
      PropertiesComponent.getInstance().setValue(FEATURE_KEY, null);
      Registry.get("typescript.compiler.evaluation.fallback").resetToDefault();
    }
  }
}
