/*
 * Checks that the trace value limits write to one configuration attribute, read back from it and
 * fill a config map. writeExternal puts all four limits in one comma-separated attribute,
 * readExternal parses it, and addToConfigJson puts a flag plus one entry per limit. With no
 * attribute, readExternal gives null rather than an object with default limits.
 */
package com.intellij.javascript.trace.execution;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The tracer's limits on captured values: saved with a run configuration and handed to the tracer's config. */
class TraceLimitsTest {
  @Test
  void limitsSurviveSaveAndLoadAndReachTheTracerConfig() {
    Element element = new Element("configuration");
    // The order is depth, property number, array length, string length, so 5, 10, 100 and 200
    // become "5,10,100,200".
    new TraceLimits(5, 10, 100, 200).writeExternal(element);
    assertEquals("5,10,100,200", element.getAttributeValue("limits"));

    TraceLimits limits = TraceLimits.readExternal(element);
    assertNotNull(limits);
    assertEquals(5, limits.getMaxDepth());
    assertEquals(10, limits.getMaxPropertyNumber());
    assertEquals(100, limits.getMaxArrayLength());
    assertEquals(200, limits.getMaxStringLength());

    Map<String, Object> config = new HashMap<>();
    limits.addToConfigJson(config);
    // Besides each limit under its own key, the map gets "limits" set to true.
    assertEquals(Map.of("limits", true, "depth", 5, "propertyNumber", 10, "arrayLength", 100, "stringLength", 200), config);

    // none saved: no limits
    assertNull(TraceLimits.readExternal(new Element("configuration")));
  }
}
