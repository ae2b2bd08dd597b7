package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.openapi.util.Pair;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

/** A list of references to types, as after "extends" or "implements". */
public interface JSReferenceList extends JSElement {
  JSExpression[] getExpressions();

  JSReferenceListMember[] getMembers();

  /** The classes the references resolve to. */
  JSClass @NotNull [] getReferencedClasses();

  /** Each member with the classes it resolves to. */
  @NotNull
  Collection<Pair<JSReferenceListMember, Collection<JSClass>>> getResolvedExpressions();
}
