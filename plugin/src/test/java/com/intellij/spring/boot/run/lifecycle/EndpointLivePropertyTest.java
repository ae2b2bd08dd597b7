/*
 * Checks how an endpoint-backed live property named "beans" explains a read that cannot succeed.
 * The helper builds the property with a connector whose only data are the supplied application
 * properties, and with a module descriptor whose SB20 flag picks which family of property names is
 * consulted. When doCompute fails because of a setting, the test expects a LifecycleException with
 * no message whose cause names the reason. When no reason applies, the read failure itself is
 * reported, and with actuators off nothing is read at all.
 */
package com.intellij.spring.boot.run.lifecycle;

import com.intellij.spring.boot.run.lifecycle.beans.LiveBean;
import com.intellij.spring.boot.run.lifecycle.beans.LiveBeansModel;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class EndpointLivePropertyTest {
  /** An endpoint property reading the given application properties; the endpoint itself cannot be read. */
  private static EndpointLiveProperty<String> endpoint(Map<String, String> properties, boolean sb20) {
    EndpointLiveProperty<String> property = new EndpointLiveProperty<String>("beans", "beans", () -> "admin", 9999, message -> {
    }, () -> {
    }) {
      @Override
      protected @NotNull SpringBootApplicationConnector getApplicationConnector() {
        // The connector answers property lookups from the map, so each test sets the application
        // properties directly without a running application.
        return new SpringBootApplicationConnector(9999, "admin") {
          @Override
          public Object getProperty(@NotNull String name) {
            return properties.get(name);
          }
        };
      }

      @Override
      protected String parseData(Object data) {
        return String.valueOf(data);
      }
    };
    // Actuators are reported as enabled so the disable checks run; sb20 false makes the tests use
    // the endpoints.* names, true the management.endpoints.* names.
    return property.withModuleDescriptor(() -> new SpringBootModuleDescriptor() {
      @Override
      public boolean isActuatorsEnabled() {
        return true;
      }

      @Override
      public boolean isSB20() {
        return sb20;
      }
    });
  }

  private static String disabledReason(EndpointLiveProperty<String> property) {
    // doCompute must throw; the outer exception is expected to carry no message, and the reason is
    // read from its cause.
    LifecycleException e = assertThrows(LifecycleException.class, property::doCompute);
    assertNull(e.getMessage());
    return e.getCause().getMessage();
  }

  @Test
  void reportsWhyAnEndpointIsDisabledWhenItsReadFails() {
    assertEquals("'endpoints.jmx.enabled' property is set to false",
                 disabledReason(endpoint(Map.of("endpoints.jmx.enabled", "false"), false)));
    assertEquals("Endpoint is not exposed by 'management.endpoints.jmx.expose' property",
                 disabledReason(endpoint(Map.of("management.endpoints.jmx.expose", "health, info"), true)));
    assertEquals("Endpoint is excluded by 'management.endpoints.jmx.exclude' property",
                 disabledReason(endpoint(Map.of("management.endpoints.jmx.exclude", "*"), true)));
    assertEquals("'management.endpoints.beans.enabled' property is set to false",
                 disabledReason(endpoint(Map.of("management.endpoints.beans.enabled", "false"), true)));
    assertEquals("'endpoints.enabled' property is set to false",
                 disabledReason(endpoint(Map.of("endpoints.enabled", "false"), false)));
  }

  @Test
  void aMissingEndpointBeanIsTheReason() {
    LiveBean other = () -> "healthEndpoint";
    LiveBeansModel model = () -> List.of(other);
    // The live beans model holds only "healthEndpoint", so the expected "beansEndpoint" bean is
    // missing and becomes the reason.
    assertEquals("Bean 'beansEndpoint' is not initialized", disabledReason(endpoint(Map.of(), false).withLiveBeansModel(() -> model)));
  }

  @Test
  void aFailedReadOfAnEnabledEndpointIsReported() {
    // Exposing "beans" leaves no disable reason, so the failed read is reported in the exception's
    // own message.
    LifecycleException e = assertThrows(LifecycleException.class, endpoint(Map.of("management.endpoints.jmx.expose", "beans"), true)::doCompute);
    assertEquals("Failed to retrieve 'beans' endpoint data: not connected", e.getMessage());
  }

  @Test
  void nothingIsReadWhenActuatorsAreOff() throws LifecycleException {
    EndpointLiveProperty<String> property = endpoint(Map.of(), true).withModuleDescriptor(() -> new SpringBootModuleDescriptor() {
      @Override
      public boolean isActuatorsEnabled() {
        return false;
      }

      @Override
      public boolean isSB20() {
        return true;
      }
    });
    // With actuators off doCompute returns null instead of throwing.
    assertNull(property.doCompute());
  }
}
