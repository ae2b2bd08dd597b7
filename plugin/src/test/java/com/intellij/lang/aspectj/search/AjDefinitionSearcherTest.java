/*
 * Checks which elements AjDefinitionSearcher reports as definitions by collecting everything it
 * passes to the consumer. Each query is a LightInterTypeMethod over an inter-type method whose
 * modifier list says abstract or not. Only the abstract one placed on an interface is reported. A
 * non-abstract one on an interface and an abstract one on a class both give nothing.
 */
package com.intellij.lang.aspectj.search;

import com.intellij.lang.aspectj.augment.LightInterTypeMethod;
import com.intellij.lang.aspectj.psi.PsiInterTypeMethod;
import com.intellij.psi.*;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** An abstract inter-type method on an interface is its own definition; others are found through the method index only. */
class AjDefinitionSearcherTest {
  /**
   * The modifier list answers true only for the abstract property and only when isAbstract is set;
   * the manager is null and the inter-type reference is a lambda returning null.
   */
  private static PsiInterTypeMethod interTypeMethod(boolean isAbstract) {
    PsiModifierList modifiers = new PsiModifierList() {
      @Override
      public boolean hasModifierProperty(String name) {
        return isAbstract && PsiModifier.ABSTRACT.equals(name);
      }
    };
    return new PsiInterTypeMethod() {
      @Override public com.intellij.lang.aspectj.psi.PsiInterTypeReference getInterTypeReference() { return () -> null; }
      @Override public PsiType getReturnType() { return null; }
      @Override public PsiParameterList getParameterList() { return () -> new PsiParameter[0]; }
      @Override public PsiModifierList getModifierList() { return modifiers; }
      @Override public PsiManager getManager() { return null; }
    };
  }

  /**
   * Collects, in order, each element the searcher hands to the consumer.
   */
  private static List<PsiElement> definitions(PsiElement query) {
    List<PsiElement> found = new ArrayList<>();
    new AjDefinitionSearcher().execute(query, found::add);
    return found;
  }

  @Test
  void abstractInterTypeMethodsOfInterfacesDefineThemselves() {
    PsiClass api = new PsiClass() {
      @Override public boolean isInterface() { return true; }
    };
    PsiClass service = new PsiClass() { };
    LightInterTypeMethod onInterface = new LightInterTypeMethod(interTypeMethod(true), api) {
      // Reads the modifiers of the wrapped inter-type method, so abstractness comes from the flag
      // given to interTypeMethod.
      @Override public PsiModifierList getModifierList() { return myMethod.getModifierList(); }
    };
    assertEquals(List.of(onInterface), definitions(onInterface));
    LightInterTypeMethod withBody = new LightInterTypeMethod(interTypeMethod(false), api) {
      @Override public PsiModifierList getModifierList() { return myMethod.getModifierList(); }
    };
    assertTrue(definitions(withBody).isEmpty());
    LightInterTypeMethod onClass = new LightInterTypeMethod(interTypeMethod(true), service) {
      @Override public PsiModifierList getModifierList() { return myMethod.getModifierList(); }
    };
    assertTrue(definitions(onClass).isEmpty());
  }
}
