/*
 * PSI element for a TypeScript class declaration that answers queries from its stub when one
 * exists and otherwise from the parse tree. getMembers flattens the class body into a member list:
 * variable statements expand into their variables, and constructor parameters with an explicit
 * access modifier appear as members next to the constructor. getIndirectSuperConstructors inspects
 * only the first entry of the extends list. If that entry names a non-interface class it returns
 * nothing; otherwise it resolves the entry as an expression and collects the functions its types
 * come from. Kind queries are fixed: never an interface, always CLASS.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.ecmascript6.TypeScriptImportHandler;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.ecma6.ES6ReferenceList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.stubs.TypeScriptClassStub;
import com.intellij.lang.javascript.types.TypeScriptClassElementType;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class TypeScriptClassImpl extends TypeScriptClassBase<TypeScriptClassStub> implements TypeScriptClass {
  /**
   * Child element types treated as body members: the ordinary source elements plus index
   * signatures.
   */
  private static final TokenSet MEMBERS = TokenSet.orSet(JSExtendedLanguagesTokenSetProvider.SOURCE_ELEMENTS,
                                                         TokenSet.create(TypeScriptElementTypes.INDEX_SIGNATURE));
  public TypeScriptClassImpl(final ASTNode node) {
    super(node);
  }

  /**
   * Stub-backed instance; the stub branches below then answer without building the AST.
   */
  public TypeScriptClassImpl(TypeScriptClassStub stub, TypeScriptClassElementType elementType) {
    super(stub, elementType);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // JS visitors get the class-specific callback; any other visitor sees a generic element.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitTypeScriptClass(this);
    }
    else {
      visitor.visitElement(this);
    }
  }

  @Override
  public boolean isInterface() {
    return false;
  }

  @Override
  public boolean isDeprecated() {
    // The stub stores the precomputed deprecation flag, so only tree-backed instances compute it
    // through JSDocumentationUtils.
    final TypeScriptClassStub stub = getStub();
    if (stub != null) {
      return stub.isDeprecated();
    }
    else {
      return JSDocumentationUtils.calculateDeprecated(this);
    }
  }

  @NotNull
  @Override
  public Iterable<? extends JSElement> getMembers() {
    // getStubOrPsiChildren reads from the stub when it is available, so members can be listed
    // without parsing.
    JSElement[] children = getStubOrPsiChildren(MEMBERS, JSElement[]::new);
    final List<JSElement> members = new ArrayList<>(children.length);
    for (JSElement child:children) {
      // Parameter properties come first: for `constructor(private a, b)` only `a` is added,
      // because `b` has no explicit access type. The constructor is not a var statement, so the
      // else branch below still adds it after `a`.
      if (child instanceof JSFunction && ((JSFunction) child).isConstructor()) {
        for (JSParameter parameter : ((JSFunction)child).getParameterVariables()) {
          final JSAttributeList attributeList = parameter.getAttributeList();
          if (attributeList != null && attributeList.getExplicitAccessType() != null) {
            members.add(parameter);
          }
        }
      }
      // `var a, b;` contributes the variables a and b rather than the statement itself.
      if (child instanceof JSVarStatement) {
        members.addAll(Arrays.asList(((JSVarStatement)child).getVariables()));
      }
      else {
        members.add(child);
      }
    }
    return members;
  }

  @Override
  public ES6ReferenceList getExtendsList() {
    return getStubOrPsiChild(JSStubElementTypes.ES6_EXTENDS_LIST);
  }

  @NotNull
  @Override
  public Collection<JSFunction> getIndirectSuperConstructors() {
    ES6ReferenceList list = getExtendsList();
    // No extends clause means there is no superclass constructor to report.
    if (list == null) return ContainerUtil.emptyList();

    final String[] refs = list.getReferenceTexts();
    // Only the first reference text is resolved. If it yields at least one class that is not an
    // interface, the result is empty.
    if (refs.length > 0) {
      final Collection<JSClass> classes = ContainerUtil.filter(
        ES6ReferenceListImpl.resolveTextReferenceClasses(TypeScriptImportHandler.getInstance(), ArrayUtil.getFirstElement(refs), list),
        aClass -> !aClass.isInterface());
      if (!classes.isEmpty()) {
        return ContainerUtil.emptyList();
      }
    }

    // Fallback for extends targets that did not resolve to a class. The first extends expression
    // is resolved to types, and each type whose source element is a function contributes that
    // function.
    JSExpression expression = ArrayUtil.getFirstElement(list.getExpressions());

    if (expression != null) {
      final ES6ReferenceListImpl.ClassExpressionResolve result = ES6ReferenceListImpl.resolveExpression(expression);
      // A resolve error or a null type list falls through to the empty result.
      if (!result.hasError() && result.types != null) {
        final List<JSFunction> functions = ContainerUtil.newSmartList();
        for (JSType type : result.types) {
          final PsiElement sourceElement = type.getSource().getSourceElement();
          if (sourceElement instanceof JSFunction) {
            functions.add((JSFunction)sourceElement);
          }
        }
        return functions;
      }
    }

    return ContainerUtil.emptyList();
  }

  @NotNull
  @Override
  public JSElementBase.ClassOrInterface isClassOrInterface() {
    return JSElementBase.ClassOrInterface.CLASS;
  }
}
