/*
 * Checks which context parameter names the registered Spring Web Services provider offers, and
 * which of them get a converter or a default. Also checks that bundle messages substitute their
 * argument and resolve to defined text.
 */
package com.intellij.spring.ws.inspections;

import com.intellij.javaee.model.xml.converters.ContextParamsProvider;
import com.intellij.spring.ws.SpringWebServicesBundle;
import com.intellij.util.xml.converters.values.BooleanValueConverter;
import org.junit.jupiter.api.Test;

import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class SpringWebServicesContextParamsProviderTest {
  @Test
  void knownParamsHaveConvertersAndDefaults() {
    ContextParamsProvider provider = ContextParamsProvider.EP_NAME.findExtensionOrFail(SpringWebServicesContextParamsProvider.class);
    // Exactly these two names come back, even though the module answers null to every service and
    // the second argument is null.
    assertEquals(Set.of("namespace", "transformWsdlLocations"), provider.getContextParamNames(new com.intellij.openapi.module.Module() {
      @Override
      public <T> T getService(Class<T> serviceClass) {
        return null;
      }
    }, null));
    assertTrue(provider.getContextParamValueConverter(null, null, "transformWsdlLocations") instanceof BooleanValueConverter);
    assertNull(provider.getContextParamValueConverter(null, null, "namespace"));
    // Only transformWsdlLocations has a boolean converter and the default "false"; namespace has
    // no converter and an empty default, and unknown names get null for both.
    assertEquals("false", provider.getContextParamDefaultValue("transformWsdlLocations", null));
    assertEquals("", provider.getContextParamDefaultValue("namespace", null));
    assertNull(provider.getContextParamDefaultValue("contextConfigLocation", null));
    assertNull(provider.getContextParamValueConverter(null, null, "other"));
  }

  @Test
  void messagesTakeTheirParameters() {
    String message = SpringWebServicesBundle.message("SpringMessageDispatcherWebXmlInspection.cannot.find.app.context", "WEB-INF/ws-servlet.xml");
    assertTrue(message.contains("WEB-INF/ws-servlet.xml"), message);
    // The message must not start with "!", the form this check treats as an unresolved key.
    assertFalse(SpringWebServicesBundle.message("SpringWebServicesConfigurationsInspection.transport.is.not.configured").startsWith("!"));
  }
}
