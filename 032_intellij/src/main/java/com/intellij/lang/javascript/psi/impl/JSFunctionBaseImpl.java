package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.documentation.JSDocumentationProcessor;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSAsyncReturnType;
import com.intellij.lang.javascript.psi.types.JSPsiBasedTypeOfType;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.stubs.JSFunctionStubBase;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

/**
 * The base of function declarations and expressions: name, kind, parameters and attributes read from the stub or the tree.
 */
public abstract class JSFunctionBaseImpl<T extends JSFunctionStubBase> extends JSStubElementImpl<T>
  implements JSFunction, JSAttributeListOwner {
  protected JSFunctionBaseImpl(@NotNull ASTNode node) {
    super(node);
  }

  protected JSFunctionBaseImpl(@NotNull T stub, @NotNull IStubElementType elementType) {
    super(stub, elementType);
  }

  protected JSFunctionBaseImpl(@NotNull T stub, @NotNull com.intellij.psi.tree.IElementType elementType) {
    super(stub, elementType);
  }

  /** The name token of the function, or null for an anonymous one. */
  @Nullable
  public PsiElement getNameIdentifier() {
    ASTNode node = getNode();
    ASTNode name = node != null ? JSPsiImplUtils.findNameIdentifierOfFunction(node) : null;
    return name != null ? name.getPsi() : null;
  }

  /**
   * Offers the declarations outside the function that a walk through it should also see; a
   * dialect whose functions reach out (ActionScript) overrides it. None by default.
   */
  protected boolean processOuterDeclarations(@NotNull com.intellij.psi.scope.PsiScopeProcessor processor,
                                             @NotNull com.intellij.psi.ResolveState state,
                                             @NotNull PsiElement place) {
    return true;
  }

  @Nullable
  @Override
  public String getName() {
    ASTNode name = JSPsiImplUtils.findNameIdentifierOfFunction(getNode());
    return name == null ? null : name.getText();
  }

  @Override
  public PsiElement setName(@NotNull String name) {
    return JSPsiImplUtils.setName(this, name);
  }

  @NotNull
  @Override
  public FunctionKind getKind() {
    if (isGetProperty()) return FunctionKind.GETTER;
    if (isSetProperty()) return FunctionKind.SETTER;
    T stub = getGreenStub();
    if (stub != null ? stub.isConstructor() : "constructor".equals(getName()) && (getParent() instanceof JSClass || DialectDetector.isTypeScript(this))) {
      return FunctionKind.CONSTRUCTOR;
    }
    return FunctionKind.SIMPLE;
  }

  @Override
  public boolean isConstructor() {
    T stub = getGreenStub();
    return stub != null ? stub.isConstructor() : getKind() == FunctionKind.CONSTRUCTOR;
  }

  @Override
  public boolean isGetProperty() {
    T stub = getGreenStub();
    return stub != null ? stub.isGetProperty() : hasKeywordBeforeName(JSTokenTypes.GET_KEYWORD);
  }

  @Override
  public boolean isSetProperty() {
    T stub = getGreenStub();
    return stub != null ? stub.isSetProperty() : hasKeywordBeforeName(JSTokenTypes.SET_KEYWORD);
  }

  private boolean hasKeywordBeforeName(@NotNull com.intellij.psi.tree.IElementType keyword) {
    ASTNode node = getNode();
    ASTNode name = JSPsiImplUtils.findNameIdentifierOfFunction(node);
    for (ASTNode child = node.getFirstChildNode(); child != null && child != name; child = child.getTreeNext()) {
      if (child.getElementType() == keyword) return true;
    }
    return false;
  }

  @Override
  public boolean isOverride() {
    T stub = getGreenStub();
    if (stub != null) return stub.isOverride();
    JSAttributeList attributeList = getAttributeList();
    return attributeList != null && attributeList.hasModifier(JSAttributeList.ModifierType.OVERRIDE);
  }

  @Nullable
  @Override
  public JSAttributeList getAttributeList() {
    return PsiTreeUtil.getChildOfType(this, JSAttributeList.class);
  }

  @Nullable
  public JSParameterList getParameterList() {
    return PsiTreeUtil.getChildOfType(this, JSParameterList.class);
  }

  @Override
  public JSParameter @NotNull [] getParameterVariables() {
    JSParameterList parameterList = getParameterList();
    JSParameter[] parameters = parameterList == null ? null : parameterList.getParameters();
    return parameters == null ? new JSParameter[0] : parameters;
  }

  /** The type written after the parameter list, or null. */
  @Nullable
  @Override
  public PsiElement getReturnTypeElement() {
    return PsiTreeUtil.getChildOfType(this, JSTypeDeclaration.class);
  }

  /** The return type as written in the stub, null where the stub holds none. */
  @Nullable
  public String getReturnTypeString() {
    T stub = getGreenStub();
    return stub != null ? stub.getReturnTypeString() : null;
  }

  @Override
  public boolean isAsync() {
    JSAttributeList attributeList = getAttributeList();
    return attributeList != null && attributeList.hasModifier(JSAttributeList.ModifierType.ASYNC) ||
           hasKeywordBeforeName(JSTokenTypes.ASYNC_KEYWORD);
  }

  @Override
  public boolean isGenerator() {
    JSAttributeList attributeList = getAttributeList();
    return attributeList != null && attributeList.hasModifier(JSAttributeList.ModifierType.GENERATOR) ||
           hasKeywordBeforeName(JSTokenTypes.MULT);
  }

  /**
   * The return type written in the stub, read as a type, else the type of the written return type element; where none is
   * written, the type of the one expression the function returns, evaluated when asked (as the type evaluator types such
   * a function), wrapped in a promise for an async function; else null.
   */
  @Nullable
  @Override
  public JSType getReturnType() {
    String typeString = getReturnTypeString();
    if (typeString != null) return JSTypeUtils.createType(typeString, JSTypeSourceFactory.createTypeSource(this, true));
    if (getReturnTypeElement() instanceof JSTypeDeclaration declaration) return declaration.getJSType();
    JSExpression returned = JSPsiImplUtils.getReturnedExpressionIfSingle(this);
    JSType type = returned == null ? null : new JSPsiBasedTypeOfType(JSTypeSourceFactory.createTypeSource(returned, false), returned, false);
    // A non-generator async function returns a promise of what its body returns (any when it returns nothing).
    if (isAsync() && !isGenerator()) return new JSAsyncReturnType(JSTypeSourceFactory.createTypeSource(this, true), type != null ? type : JSAnyType.get(this, true));
    return type;
  }

  @Override
  public JSParameterItem @NotNull [] getParameters() {
    JSParameterList parameterList = getParameterList();
    JSParameterItem[] parameters = parameterList == null ? null : parameterList.getParameters();
    return parameters == null ? new JSParameterItem[0] : parameters;
  }

  @Override
  public boolean isArrowFunction() {
    return JSPsiImplUtils.isArrowFunction(this) != null;
  }

  @Nullable
  @Override
  public String getQualifiedName() {
    return JSQualifiedNameImpl.buildFromNamespaceAndName(this);
  }

  @Nullable
  @Override
  public JSAttributeList.AccessType getAccessType() {
    JSAttributeList attributeList = getAttributeList();
    return attributeList == null ? null : attributeList.getAccessType();
  }

  @Override
  public boolean isDeprecated() {
    return JSDocumentationUtils.calculateDeprecated(this);
  }

  /** A function documented as a constructor or class declares a class. */
  @NotNull
  @Override
  public JSElementBase.ClassOrInterface isClassOrInterface() {
    return JSDocumentationUtils.hasJSDocTag(this, JSDocumentationProcessor.MetaDocType.CONSTRUCTOR, JSDocumentationProcessor.MetaDocType.CLASS)
           ? JSElementBase.ClassOrInterface.CLASS : JSElementBase.ClassOrInterface.NONE;
  }

  /** Doc comment types are read in JavaScript and ActionScript; TypeScript declares its types in the code. */
  protected boolean useTypesFromJSDoc() {
    return !DialectDetector.isTypeScript(this);
  }

  @NotNull
  public abstract JSNamespace getJSNamespace();

  @NotNull
  public abstract JSContext getJSContext();

  /** The icon with the marks of the modifiers; the stand-in icons carry no marks, so the base icon. */
  @NotNull
  protected static Icon blendModifierFlags(@NotNull Icon baseIcon, @Nullable JSAttributeList attributeList, boolean isSimpleMethod) {
    return baseIcon;
  }

  /** The icon with the visibility mark where the flags ask for it; the stand-in icons carry no marks, so the base icon. */
  @NotNull
  protected static Icon iconWithVisibilityIfNeeded(int flags, @NotNull Icon baseIcon, @Nullable Icon visibilityIcon) {
    return baseIcon;
  }

  /**
   * Adds the names this function reads or writes without declaring them (its parameters, variables and
   * inner functions are its own): the outer variables it may touch whenever it is called.
   */
  public void addReferencedExternalNames(@NotNull java.util.Set<String> names) {
    java.util.Set<String> declared = new java.util.HashSet<>();
    java.util.List<com.intellij.lang.javascript.psi.JSReferenceExpression> referenced = new java.util.ArrayList<>();
    accept(new com.intellij.lang.javascript.psi.JSRecursiveWalkingElementVisitor() {
      @Override
      public void visitElement(@NotNull PsiElement element) {
        if (element instanceof com.intellij.lang.javascript.psi.JSVariable ||
            element instanceof JSFunction && element != JSFunctionBaseImpl.this) {
          String name = ((com.intellij.lang.javascript.psi.JSNamedElement)element).getName();
          if (name != null) declared.add(name);
        }
        if (element instanceof com.intellij.lang.javascript.psi.JSReferenceExpression &&
            ((com.intellij.lang.javascript.psi.JSReferenceExpression)element).getQualifier() == null) {
          String name = ((com.intellij.lang.javascript.psi.JSReferenceExpression)element).getReferenceName();
          if (name != null) referenced.add((com.intellij.lang.javascript.psi.JSReferenceExpression)element);
        }
        super.visitElement(element);
      }
    });
    for (com.intellij.lang.javascript.psi.JSReferenceExpression reference : referenced) {
      String name = reference.getReferenceName();
      PsiElement target = declared.contains(name) ? reference.resolve() : null;
      if (!declared.contains(name) || target != null && !PsiTreeUtil.isAncestor(this, target, true)) names.add(name);
    }
  }

  /** Whether the function reads its own unqualified {@code arguments}: in its body or its arrows, not in other functions. */
  @Override
  public boolean isReferencesArguments() {
    T stub = getGreenStub();
    if (stub != null) return stub.isReferencesArguments();
    boolean[] found = {false};
    accept(new com.intellij.lang.javascript.psi.JSRecursiveWalkingElementVisitor() {
      @Override
      public void visitElement(@NotNull PsiElement element) {
        if (element instanceof JSFunction && element != JSFunctionBaseImpl.this && !((JSFunction)element).isArrowFunction()) return;
        if (element instanceof com.intellij.lang.javascript.psi.JSReferenceExpression reference && reference.getQualifier() == null &&
            "arguments".equals(reference.getReferenceName())) {
          found[0] = true;
        }
        super.visitElement(element);
      }
    });
    return found[0];
  }

  @NotNull
  protected static Icon getIcon(@NotNull JSFunctionItem function, @NotNull Icon baseIcon, int flags) {
    return baseIcon;
  }
}
