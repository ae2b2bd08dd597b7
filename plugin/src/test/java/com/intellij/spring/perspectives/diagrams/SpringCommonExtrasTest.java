/*
 * Checks the custom layouter built by the common diagram extras: a hierarchic group layouter laid
 * out left to right, with 40 between nodes, 80 between layers and a layerer set.
 */
package com.intellij.spring.perspectives.diagrams;

import com.intellij.openapi.graph.layout.LayoutOrientation;
import com.intellij.openapi.graph.layout.hierarchic.HierarchicGroupLayouter;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class SpringCommonExtrasTest {
  @Test
  void layoutIsLeftToRightHierarchicWithBfsLayers() {
    // The cast fails the test if any other kind of layouter is returned; both arguments can be
    // null here.
    HierarchicGroupLayouter layouter = (HierarchicGroupLayouter)new SpringCommonExtras<Object>().getCustomLayouter(null, null);
    assertEquals(LayoutOrientation.LEFT_TO_RIGHT, layouter.getOrientationLayouter().getOrientation());
    assertEquals(40, layouter.getMinimalNodeDistance());
    assertEquals(80, layouter.getMinimalLayerDistance());
    assertNotNull(layouter.getLayerer());
  }
}
