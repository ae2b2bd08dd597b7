package com.intellij.lang.javascript.psi.types;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The context shared by the argument checks of one call. */
class JSTypeComparingContextServiceTest {
  @Test
  void aCallContextIsMarkedAsCallEnvironment() {
    assertTrue(JSGenericParameterImpl.isCallEnvironment(JSTypeComparingContextService.createProcessingContextWithCallEnvironment(null)));
    assertFalse(JSGenericParameterImpl.isCallEnvironment(JSTypeComparingContextService.createProcessingContextWithCache(null)));
  }
}
