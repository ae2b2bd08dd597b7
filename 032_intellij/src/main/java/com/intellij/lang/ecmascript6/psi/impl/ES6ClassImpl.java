/*
 * PSI element for an ECMAScript 6 class, built either from a parsed syntax node or from an index
 * stub. It always answers as a class and never as an interface. It reads its extends list and its
 * deprecation flag from the stub when one exists, and otherwise from the syntax tree and doc
 * comments. Name lookups that start inside the class body first run the base lookup, then are
 * offered this class's members, or the members of every class along its hierarchy.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6Class;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ClassStub;
import com.intellij.lang.ecmascript6.types.ES6ClassElementType;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSClassBase;

import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.util.containers.ContainerUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.psi.PsiElementVisitor;

public class ES6ClassImpl extends JSClassBase<ES6ClassStub> implements ES6Class {
  public ES6ClassImpl(final ASTNode node) {
    super(node);
  }

  /**
   * Used when the element is rebuilt from stub data without parsing the file.
   */
  public ES6ClassImpl(ES6ClassStub stub, ES6ClassElementType nodeType) {
    super(stub, nodeType);
  }

  @Override
  public boolean isInterface() {
    return false;
  }

  @NotNull
  @Override
  public JSElementBase.ClassOrInterface isClassOrInterface() {
    return JSElementBase.ClassOrInterface.CLASS;
  }

  @Override
  public JSReferenceList getExtendsList() {
    // The extends clause is a stubbed child, so it can be read without loading the syntax tree;
    // the result may be null for a class with no extends clause.
    return getStubOrPsiChild(JSStubElementTypes.ES6_EXTENDS_LIST);
  }

  /**
   * From inside the class, a lookup that processes members is offered the class's members and, when it asks for the hierarchy,
   * those of the classes it extends.
   */
  @Override
  public boolean processDeclarations(@NotNull PsiScopeProcessor processor, @NotNull ResolveState state,
                                     @Nullable PsiElement lastParent, @NotNull PsiElement place) {
    // A false result means the processor has finished, so it is passed straight up and no members
    // are offered.
    if (!super.processDeclarations(processor, state, lastParent, place)) return false;
    // A null lastParent means the lookup did not start inside this class. Processors that are not
    // resolve processors, or that do not ask for members, get only the base declarations.
    if (lastParent == null || !(processor instanceof ResolveProcessor) || !((ResolveProcessor)processor).isToProcessMembers()) return true;
    // Without a hierarchy request, only this class's own members are offered.
    if (!((ResolveProcessor)processor).isToProcessHierarchy()) return processMembers(processor, state, lastParent, place);
    // ContainerUtil.and stops at the first member the processor rejects, and that false ends the
    // walk over the hierarchy as well.
    return JSClassUtils.processClassesInHierarchy(this, false, (aClass, substitutor, fromImplements) ->
      ContainerUtil.and(aClass.getMembers(), member -> processor.execute(member, state)));
  }

  @Override
  public boolean isDeprecated() {
    // The stub stores the deprecation flag, so the check needs no parse.
    final ES6ClassStub stub = (ES6ClassStub)getStub();
    if (stub != null) {
      return stub.isDeprecated();
    }

    // With no stub, the flag is worked out from the class's documentation.
    return JSDocumentationUtils.calculateDeprecated(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // JavaScript visitors reach this class through visitJSClass, the same hook used for other JS
    // classes; all other visitors fall back to the base dispatch.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSClass(this);
    }
    else {
      super.accept(visitor);
    }
  }
}
