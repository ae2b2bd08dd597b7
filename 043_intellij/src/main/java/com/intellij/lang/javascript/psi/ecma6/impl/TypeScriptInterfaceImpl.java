/*
 * PSI element for a TypeScript interface declaration, built from a node or from a stub of the
 * TYPESCRIPT_INTERFACE type. The name is held by a reference-expression child whose last segment
 * is the simple name. Renaming rewrites that child and keeps its qualifier. Name resolution goes
 * through processDeclarations: it offers type parameters and the interface itself in type
 * contexts, then the members, then the extended interfaces, which getSuperClasses resolves from
 * the extends list's reference texts. The interface reports itself as an interface, has no
 * implements list, and answers the direct function and field queries with empty results.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSClassBase;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSImportHandlingUtil;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.javascript.psi.stubs.TypeScriptInterfaceStub;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.PlatformIcons;

import java.util.ArrayList;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptInterfaceImpl extends JSClassBase<TypeScriptInterfaceStub> implements TypeScriptInterface {
  public TypeScriptInterfaceImpl(final ASTNode node) {
    super(node);
  }

  public TypeScriptInterfaceImpl(final TypeScriptInterfaceStub stub) {
    super(stub, JSStubElementTypes.TYPESCRIPT_INTERFACE);
  }

  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitTypeScriptInterface(this);
    }
    else {
      // Non-JS visitors fall back to the generic handling in JSClassBase.
      super.accept(visitor);
    }
  }

  public String getName() {
    final ASTNode nameNode = findNameIdentifier();
    // The name node can be qualified, so the referenced name is its last segment: `a.b.Foo` yields
    // "Foo".
    if (nameNode!=null) {
      return  ((JSReferenceExpression)nameNode.getPsi()).getReferencedName();
    }
    return null;
  }

  @Override
  public int getTextOffset() {
    // Pointing the offset at the name puts the caret on the interface name rather than at the
    // start of the declaration.
    final ASTNode nameIdentifier = findNameIdentifier();
    return nameIdentifier == null ? super.getTextOffset() : nameIdentifier.getStartOffset();
  }

  public String getQualifiedName() {
    // Reading from the stub when one exists avoids loading the syntax tree; otherwise the name is
    // computed from the PSI.
    TypeScriptInterfaceStub stub = getStub();
    if (stub != null) {
      return stub.getQualifiedName();
    }
    return JSPsiImplUtils.getQName(this);
  }

  @Nullable
  public ASTNode findNameIdentifier() {
    return getNode().findChildByType(JSElementTypes.REFERENCE_EXPRESSION);
  }

  @Nullable
  public PsiElement getNameIdentifier() {
    final ASTNode node = findNameIdentifier();
    return node != null ? node.getPsi() : null;
  }

  public PsiElement setName(@NonNls @NotNull final String newName) throws IncorrectOperationException {
    final String name = getName();
    // Renaming to the same simple name is a no-op that leaves the tree untouched.
    if (newName.equals(name)) {
      return this;
    }

    final ASTNode child = findNameIdentifier();
    if (child != null) {
      String qName = newName;

      if (child.getElementType() == JSElementTypes.REFERENCE_EXPRESSION) {
        JSExpression qualifier = ((JSReferenceExpression) child.getPsi()).getQualifier();

        if (qualifier != null) {
          // The qualifier is kept in front of the new name: renaming `a.b.Foo` to "Bar" produces
          // the text `a.b.Bar`.
          qName = qualifier.getText() + "." + newName;
        }
      }

      // The old name node is swapped for an expression parsed from the new text; if no name node
      // exists, nothing changes but this is still returned.
      getNode().replaceChild(child, JSChangeUtil.createExpressionFromText(getProject(), qName));
    }
    return this;
  }

  public boolean processDeclarations(@NotNull PsiScopeProcessor processor,
                                     @NotNull ResolveState state,
                                     PsiElement lastParent,
                                     @NotNull PsiElement place) {
    // The processor-specific flags are consulted only when the processor is a ResolveProcessor;
    // for any other processor, members are always processed and the hierarchy is skipped.
    ResolveProcessor resolveProcessor = processor instanceof ResolveProcessor? (ResolveProcessor)processor:null;
    boolean typeContext = resolveProcessor!=null && resolveProcessor.isTypeContext();

    if (typeContext) {
      // Type parameters are offered only when resolution starts from inside this interface, which
      // is when lastParent is non-null, so `T` from `interface I<T>` is visible in its body but
      // not from outside.
      if (lastParent != null) {
        TypeScriptTypeParameterList typeParameterList = getTypeParameterList();
        if (typeParameterList != null &&
            !typeParameterList.processDeclarations(processor, state, lastParent, place)) {
          return false;
        }
      }
      // In a type context the interface itself is a candidate, and a false result from the
      // processor stops the walk at once.
      if (!processor.execute(this, state)) {
        return false;
      }
    }

    // A lookup coming from outside the interface sees at most the interface itself, never its
    // members.
    if (lastParent == null) return true;
    processor.handleEvent(PsiScopeProcessor.Event.SET_DECLARATION_HOLDER, this);

    // Members are skipped exactly once when the processor asks for it; the else branch clears that
    // flag so the next walk processes members again.
    boolean toProcessMembers = resolveProcessor == null ||
                               !resolveProcessor.isToSkipClassDeclarationOnce() &&
                               resolveProcessor.isToProcessMembers();

    if (toProcessMembers) {
      if (!processMembers(processor, state, this, this)) {
        return false;
      }
    }
    else {
      (resolveProcessor).setToSkipClassDeclarationsOnce(false);
    }

    final boolean toProcessInHierarchy =
      processor instanceof ResolveProcessor &&
      ((ResolveProcessor)processor).isToProcessHierarchy();

    // Extended interfaces are searched only when hierarchy processing is on and checkVisited
    // returns false for this qualified name; a false result from any super stops the whole search.
    if (toProcessInHierarchy && !((ResolveProcessor)processor).checkVisited(getQualifiedName())) {
      for (JSClass clazz : getSuperClasses()) {
        if (!clazz.processDeclarations(processor, state, lastParent, place)) {
          return false;
        }
      }
    }

    return true;
  }

  public TypeScriptObjectType getBody() {
    // The search covers all descendants, not only direct children, and returns the first object
    // type found.
    return PsiTreeUtil.findChildOfType(this, TypeScriptObjectType.class);
  }

  @Nullable
  public JSReferenceList getExtendsList() {
    // Using the stub-or-PSI child lets the extends list be read from stubs without parsing the
    // file.
    return (JSReferenceList) getStubOrPsiChild(JSStubElementTypes.EXTENDS_LIST);
  }

  /**
   * Interfaces only extend, so there is never an implements list.
   */
  @Nullable
  public JSReferenceList getImplementsList() {
    return null;
  }

  public boolean isInterface() {
    return true;
  }

  public JSClass[] getSuperClasses() {
    JSReferenceList extendsList = getExtendsList();

    // Without an extends clause the shared empty array is returned.
    if (extendsList == null) return EMPTY_ARRAY;
    final ArrayList<JSClass> supers = new ArrayList<JSClass>(1);

    for(String refText:extendsList.getReferenceTexts()) {
      // Each name is first mapped through the imports in scope, then looked up from the extends
      // list's parent; names that do not resolve to a JSClass are dropped, so `extends A, Missing`
      // yields one entry.
      refText = JSImportHandlingUtil.resolveTypeName(refText, extendsList.getParent());
      final PsiElement element = JSClassResolver.findClassFromNamespace(refText, extendsList.getParent());
      if (element instanceof JSClass) {
        supers.add((JSClass)element);
      }
    }
    return supers.toArray(new JSClass[supers.size()]);
  }

  /**
   * Supers and super classes are the same list for an interface.
   */
  public JSClass[] getSupers() {
    return getSuperClasses();
  }

  /**
   * These direct member queries always give empty arrays or null, whatever the body contains.
   */
  public JSFunction[] getFunctions() {
    return JSFunction.EMPTY_ARRAY;
  }

  public JSVariable[] getFields() {
    return JSVariable.EMPTY_ARRAY;
  }

  public JSFunction findFunctionByName(final String name) {
    return null;
  }

  public JSFunction findFunctionByNameAndKind(final String name, final JSFunction.FunctionKind kind) {
    return null;
  }

  public JSVariable findFieldByName(final String name) {
    return null;
  }

  public JSClass[] getImplementedInterfaces() {
    return EMPTY_ARRAY;
  }

  public boolean isDeprecated() {
    return false;
  }

  @Nullable
  public JSFunction getConstructor() {
    return null;
  }

  @Nullable
  public JSAttributeList getAttributeList() {
    // Modifiers such as `export` or `declare` would come from an attribute-list child; null when
    // none is present.
    return (JSAttributeList) findChildByType(JSElementTypes.ATTRIBUTE_LIST);
  }

  @Nullable
  public Icon getIcon(int flags) {
    return PlatformIcons.INTERFACE_ICON;
  }

  @Nullable
  public TypeScriptTypeParameterList getTypeParameterList() {
    // A type parameter list is returned only when exactly one matching child exists; zero or
    // several give null.
    ASTNode[] children = getNode().getChildren(TypeScriptTypeParameterListImpl.TOKEN_SET);
    return children.length == 1 ? (TypeScriptTypeParameterList)children[0].getPsi() : null;
  }
}
