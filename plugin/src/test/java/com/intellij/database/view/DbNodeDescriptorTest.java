/*
 * Tests the static presentation and data helpers of DbNodeDescriptor against a minimal table
 * object built from a name and a comment. updatePresentation fills a PresentationData. A named
 * node gets one regular fragment and a tooltip made from its escaped comment inside pre tags. A
 * node with an empty name gets a gray placeholder fragment and no tooltip. getData is checked to
 * return null for a node that is not a model object and for a key it does not handle.
 */
package com.intellij.database.view;

import com.intellij.database.model.DasObject;
import com.intellij.database.model.ObjectKind;
import com.intellij.ide.projectView.PresentationData;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.ui.SimpleTextAttributes;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class DbNodeDescriptorTest {
  /**
   * Builds a parentless TABLE object whose name and comment are exactly the arguments, so each
   * test controls the only two inputs the presentation reads.
   */
  private static DasObject object(String name, String comment) {
    return new DasObject() {
      @Override public String getName() { return name; }
      @Override public ObjectKind getKind() { return ObjectKind.TABLE; }
      @Override public DasObject getDasParent() { return null; }
      @Override public String getComment() { return comment; }
    };
  }

  @Test
  void nodeShowsNameAndCommentTooltip() {
    PresentationData presentation = new PresentationData();
    // The tooltip is set before the call so the test can show that updatePresentation replaces an
    // existing tooltip.
    presentation.setTooltip("stale");
    DbNodeDescriptor.updatePresentation(presentation, object("orders", "a <b> & c"), null);
    assertEquals("orders", presentation.getPresentableText());
    assertEquals(List.of("orders"), presentation.getFragments());
    assertSame(SimpleTextAttributes.REGULAR_ATTRIBUTES, presentation.getFragmentAttributes().get(0));
    // The comment is escaped and wrapped; the previous tooltip does not survive.
    assertEquals("<html><pre>a &lt;b&gt; &amp; c</pre>", presentation.getTooltip());
  }

  @Test
  void unnamedNodeIsGrayWithPlaceholder() {
    PresentationData presentation = new PresentationData();
    // An empty name with a null comment leads to the placeholder text, the gray attributes and no
    // tooltip at all.
    DbNodeDescriptor.updatePresentation(presentation, object("", null), null);
    assertEquals(List.of("<unnamed>"), presentation.getFragments());
    assertSame(DbNodeDescriptor.getGrayAttrs(), presentation.getFragmentAttributes().get(0));
    assertNull(presentation.getTooltip());
  }

  @Test
  void dataForNonModelNodes() {
    Object node = new Object();
    // A plain Object is not a model node, so even the navigatable key yields null.
    assertNull(DbNodeDescriptor.getData(CommonDataKeys.NAVIGATABLE.getName(), null, node));
    assertNull(DbNodeDescriptor.getData("other", null, object("t", null)));
  }
}
