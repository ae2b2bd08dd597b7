package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.openapi.util.Pair;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

/** A list of references to types, as after "extends" or "implements". */
public interface JSReferenceList extends JSElement {
  JSExpression[] getExpressions();

  /** The source text of each reference. */
  default String @NotNull [] getReferenceTexts() {
    JSExpression[] expressions = getExpressions();
    String[] texts = new String[expressions.length];
    for (int i = 0; i < expressions.length; i++) texts[i] = expressions[i].getText();
    return texts;
  }

  JSReferenceListMember[] getMembers();

  /** The classes the references resolve to. */
  JSClass @NotNull [] getReferencedClasses();

  /** Each member with the classes it resolves to. */
  @NotNull
  Collection<Pair<JSReferenceListMember, Collection<JSClass>>> getResolvedExpressions();
}
