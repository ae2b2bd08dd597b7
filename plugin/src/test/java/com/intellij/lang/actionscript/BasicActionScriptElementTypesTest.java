package com.intellij.lang.actionscript;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BasicActionScriptElementTypesTest {
  @Test
  void elementTypesComeFromTheSupplierServiceByName() {
    List<String> asked = new ArrayList<>();
    BasicActionScriptElementTypesSupplierService supplier = new BasicActionScriptElementTypesSupplierService() {
      @Override
      public @NotNull IElementType getElementType(@NotNull String name) {
        asked.add(name);
        return new IElementType(name, null);
      }
    };
    PluginDescriptorRegistry.getInstance()
      .registerServiceInstance(ApplicationManager.getApplication(), BasicActionScriptElementTypesSupplierService.class, supplier);

    assertEquals("ACTIONSCRIPT_VARIABLE", BasicActionScriptElementTypes.ACTIONSCRIPT_VARIABLE.getDebugName());
    assertEquals("ACTIONSCRIPT_CLASS", BasicActionScriptElementTypes.ACTIONSCRIPT_CLASS.getDebugName());
    assertEquals(List.of("ACTIONSCRIPT_VARIABLE", "ACTIONSCRIPT_FUNCTION", "ACTIONSCRIPT_FUNCTION_EXPRESSION",
                         "USE_NAMESPACE_DIRECTIVE", "INCLUDE_DIRECTIVE", "NAMESPACE_DECLARATION", "ACTIONSCRIPT_PARAMETER",
                         "ACTIONSCRIPT_ATTRIBUTE_LIST", "ACTIONSCRIPT_CLASS"), asked);
  }
}
