/*
 * Checks that ActionScript element types are served by the supplier service registered with the
 * application. The service is looked up by its basic interface and must be the ActionScript
 * implementation; constants are named by their debug name, and the same name fetches the same
 * instance from the supplier.
 */
package com.intellij.lang.actionscript;

import com.intellij.openapi.application.ApplicationManager;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

class BasicActionScriptElementTypesTest {
  @Test
  void elementTypesComeFromTheRegisteredSupplierServiceByName() {
    // Asks the application for the service by the basic interface, as code that knows only that
    // interface would.
    BasicActionScriptElementTypesSupplierService supplier =
      ApplicationManager.getApplication().getService(BasicActionScriptElementTypesSupplierService.class);
    assertInstanceOf(ActionScriptElementTypesSupplierService.class, supplier);

    assertEquals("ACTIONSCRIPT_VARIABLE", BasicActionScriptElementTypes.ACTIONSCRIPT_VARIABLE.getDebugName());
    assertEquals("ACTIONSCRIPT_CLASS", BasicActionScriptElementTypes.ACTIONSCRIPT_CLASS.getDebugName());
    // Lookup by debug name gives the constant itself, not an equal copy.
    assertSame(BasicActionScriptElementTypes.ACTIONSCRIPT_CLASS, supplier.getElementType("ACTIONSCRIPT_CLASS"));
  }
}
