/*
 * Tests the parsing of saved element names, where semicolons separate key=value items. It also
 * checks that the app context and bean pointer wrappers resolve nothing when their keys are
 * missing.
 */
package com.intellij.spring.perspectives.diagrams.beans;

import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Pair;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class SpringElementWrapperBaseTest {
  @Test
  void splitReadsKeyValuePairs() {
    Map<String, String> map = SpringElementWrapperBase.split("module=app;fileset=main;bean_name=foo");
    assertEquals(Map.of("module", "app", "fileset", "main", "bean_name", "foo"), map);
  }

  @Test
  void splitDropsMalformedItemsAndKeepsTheLastRepeatedKey() {
    // Tracing a=1;noEquals;=x;b= ;a=2: noEquals has no equals sign, =x has an empty key and b has
    // a blank value, so only a survives, and the later a=2 replaces a=1.
    Map<String, String> map = SpringElementWrapperBase.split("a=1;noEquals;=x;b= ;a=2");
    assertEquals(Map.of("a", "2"), map);
    // An empty string gives an empty map, not null.
    assertEquals(Map.of(), SpringElementWrapperBase.split(""));
  }

  @Test
  void getPairRejectsBlankPartsAndKeepsLaterEquals() {
    assertNull(SpringElementWrapperBase.getPair("a= "));
    assertNull(SpringElementWrapperBase.getPair("a="));
    assertNull(SpringElementWrapperBase.getPair("=a"));
    // Only the first equals sign splits, and both sides are trimmed, so ' a = b=c ' gives the key
    // a and the value b=c.
    Pair<String, String> pair = SpringElementWrapperBase.getPair(" a = b=c ");
    assertEquals("a", pair.first);
    assertEquals("b=c", pair.second);
  }

  @Test
  void fqnWithoutItsKeysResolvesToNothing() {
    var project = ProjectManager.getInstance().getDefaultProject();
    assertNull(SpringAppContextWrapper.resolveElementByFQN("appContextName=app", project));
    assertNull(SpringBeanPointerWrapper.resolveElementByFQN("bean_name=foo", project));
  }
}
