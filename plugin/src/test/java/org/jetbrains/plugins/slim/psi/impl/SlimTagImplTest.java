package org.jetbrains.plugins.slim.psi.impl;

import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Slim tags as HTML tags: a tag written without a name is a div. */
class SlimTagImplTest {
  @Test
  void aTagWithoutANameIsADiv() {
    SlimTagImpl tag = new SlimTagImpl();
    assertEquals("div", tag.getName());
    assertEquals("SlimTag:div", tag.toString());
    assertNull(tag.getAttribute(null));
    assertNull(tag.getAttribute("class"));
    // the stand-in's HTML schema knows no tag: no wrapper stands for the missing descriptor
    assertNull(tag.getDescriptor());

    Map<String, String> values = new HashMap<>();
    tag.cacheOneAttributeValue("id", "main", values);
    tag.cacheOneAttributeValue("class", "ignored", values);
    assertEquals(Map.of("id", "main", "class", ""), values);
  }
}
