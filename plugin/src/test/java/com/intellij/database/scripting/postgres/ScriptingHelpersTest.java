/*
 * Checks two Postgres scripting helpers. CreateRoutineOptions wraps earlier options and replaces
 * only the CREATE_OR_REPLACE value. RenamedProxyHandler, behind a dynamic proxy, reports a new
 * name and hands every other call to the wrapped element.
 */
package com.intellij.database.scripting.postgres;

import com.intellij.database.model.ObjectKind;
import com.intellij.database.model.basic.BasicElement;
import com.intellij.database.model.basic.BasicModel;
import com.intellij.database.model.basic.BasicNamedElement;
import com.intellij.database.scripting.ScriptingOptionStatic;
import com.intellij.database.scripting.ScriptingOptionValues;
import com.intellij.database.scripting.ScriptingOptions;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ScriptingHelpersTest {
  @Test
  void routineOptionsOverrideOnlyCreateOrReplace() {
    // Both options are true in the earlier set, so the wrapper's false for CREATE_OR_REPLACE is
    // observable, while IF_EXISTS still reads true through it.
    ScriptingOptions prev = new ScriptingOptionValues(Map.of(ScriptingOptionStatic.INSTANCE.getCREATE_OR_REPLACE(), true,
                                                             ScriptingOptionStatic.INSTANCE.getIF_EXISTS(), true));
    ScriptingOptions options = new CreateRoutineOptions(false, prev);
    assertFalse(options.get(ScriptingOptionStatic.INSTANCE.getCREATE_OR_REPLACE()));
    assertTrue(options.get(ScriptingOptionStatic.INSTANCE.getIF_EXISTS()));
    // DROP_CASCADE is in neither set and reads false.
    assertFalse(options.get(ScriptingOptionStatic.INSTANCE.getDROP_CASCADE()));
  }

  @Test
  void renamedProxyAnswersTheNewNameAndPassesTheRestOn() {
    // The smallest named element that can be wrapped: no model, no parent, kind TABLE, name
    // "orders".
    BasicNamedElement table = new BasicNamedElement() {
      @Override
      public @Nullable BasicModel getModel() { return null; }

      @Override
      public @NotNull ObjectKind getKind() { return ObjectKind.TABLE; }

      @Override
      public @NotNull String getName() { return "orders"; }

      @Override
      public @Nullable BasicElement getParent() { return null; }
    };
    // The proxy implements only BasicNamedElement. getName and getRealName both give the new name,
    // and getKind reaches the wrapped table.
    BasicNamedElement renamed = (BasicNamedElement)Proxy.newProxyInstance(
      getClass().getClassLoader(), new Class<?>[]{BasicNamedElement.class}, new RenamedProxyHandler("orders_old", table));
    assertEquals("orders_old", renamed.getName());
    assertEquals("orders_old", renamed.getRealName());
    assertEquals(ObjectKind.TABLE, renamed.getKind());
  }
}
