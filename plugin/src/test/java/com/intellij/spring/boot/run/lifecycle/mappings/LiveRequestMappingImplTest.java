/*
 * Checks how a live request mapping parses the actuator's mapping string into methods, params,
 * headers and media types, when it allows navigation, and which fields equality uses. The expected
 * values are traced from sample strings: "||" separates alternatives, "&&" separates conditions,
 * and a condition splits at its first "=". So "a!=b" gives ("a", "!b"), "c" gives ("c", "") and
 * "X-Id=1=2" gives ("X-Id", "1=2").
 */
package com.intellij.spring.boot.run.lifecycle.mappings;

import com.intellij.openapi.util.Pair;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class LiveRequestMappingImplTest {
  @Test
  void parsesTheActuatorsMappingString() {
    LiveRequestMappingImpl mapping = new LiveRequestMappingImpl(
      "{[/hello],methods=[GET || POST],params=[a!=b && c],headers=[X-Id=1=2],produces=[application/json],consumes=[text/plain || text/xml]}",
      "/hello", "helloController", "public java.lang.String demo.HelloController.hello()");
    assertEquals(List.of("GET", "POST"), mapping.getRequestMethods());
    assertEquals(List.of(Pair.create("a", "!b"), Pair.create("c", "")), mapping.getParams());
    assertEquals(List.of(Pair.create("X-Id", "1=2")), mapping.getHeaders());
    assertEquals(List.of("application/json"), mapping.getProduces());
    assertEquals(List.of("text/plain", "text/xml"), mapping.getConsumes());
  }

  @Test
  void partsAreFoundOnlyAfterACommaAndEndAtTheFirstBracket() {
    LiveRequestMapping plain = new LiveRequestMappingImpl("{[/a]}", "/a", null, null);
    assertEquals(List.of(), plain.getRequestMethods());
    // A part is recognised only after a comma, so this string without one has no methods.
    assertEquals(List.of(), new LiveRequestMappingImpl("methods=[GET]", "/a", null, null).getRequestMethods());
    // Empty brackets still yield one empty element rather than an empty list.
    assertEquals(List.of(""), new LiveRequestMappingImpl("{[/a],methods=[]}", "/a", null, null).getRequestMethods());
  }

  @Test
  void navigationNeedsAHandlerMethodAndGet() {
    // Navigation needs a non-null handler method and either no methods listed or GET among them.
    assertTrue(new LiveRequestMappingImpl("{[/a]}", "/a", "b", "m()").canNavigate());
    assertTrue(new LiveRequestMappingImpl("{[/a],methods=[POST || GET]}", "/a", "b", "m()").canNavigate());
    assertFalse(new LiveRequestMappingImpl("{[/a],methods=[POST]}", "/a", "b", "m()").canNavigate());
    assertFalse(new LiveRequestMappingImpl("{[/a]}", "/a", "b", null).canNavigate());
  }

  @Test
  void equalMappingsHaveEqualFields() {
    LiveRequestMappingImpl a = new LiveRequestMappingImpl("{[/a]}", "/a", "b", "m()");
    assertEquals(a, new LiveRequestMappingImpl("{[/a]}", "/a", "b", "m()"));
    assertEquals(a.hashCode(), new LiveRequestMappingImpl("{[/a]}", "/a", "b", "m()").hashCode());
    // Equality and hash code cover the handler method and the bean name as well as the mapping
    // string and path.
    assertNotEquals(a, new LiveRequestMappingImpl("{[/a]}", "/a", "b", "n()"));
    assertNotEquals(a, new LiveRequestMappingImpl("{[/a]}", "/a", null, "m()"));
  }
}
