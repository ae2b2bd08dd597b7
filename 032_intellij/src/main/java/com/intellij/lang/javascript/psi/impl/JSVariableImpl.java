package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.stubs.JSVariableStub;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSPsiBasedTypeOfType;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.psi.PsiElementVisitor;

/**
 * A variable or field read from its stub where there is one, else from the tree: name, initializer,
 * declared or inferred type, modifiers and namespace. Subclasses refine the type through
 * {@link #doGetType()} and {@link #doGetStubType}.
 */
public class JSVariableImpl<StubT extends JSVariableStub<PsiT>, PsiT extends JSVariable> extends JSVariableBaseImpl<StubT> {
  /** The tokens that name a variable. */
  public static final TokenSet IDENTIFIER_TOKENS_SET = TokenSet.create(JSTokenTypes.IDENTIFIER);

  public JSVariableImpl(@NotNull ASTNode node) {
    super(node);
  }

  public JSVariableImpl(@NotNull StubT stub, @NotNull JSStubElementType<StubT, PsiT> elementType) {
    super(stub, elementType);
  }

  public JSVariableImpl(@NotNull StubT stub, @NotNull com.intellij.psi.tree.IElementType elementType) {
    super(stub, elementType);
  }

  /** The name token, or null. */
  @Nullable
  public ASTNode findNameIdentifier() {
    return findVariableNameIdentifier(getNode());
  }

  @Nullable
  @Override
  public PsiElement getNameIdentifier() {
    ASTNode identifier = findNameIdentifier();
    return identifier == null ? null : identifier.getPsi();
  }

  @Nullable
  @Override
  public String getName() {
    StubT stub = getGreenStub();
    if (stub != null) return stub.getName();
    ASTNode identifier = findNameIdentifier();
    return identifier == null ? null : identifier.getText();
  }

  /** The expression after "=", or null. */
  @Nullable
  @Override
  public JSExpression getInitializer() {
    return JSPsiImplUtils.getInitializer(getNode());
  }

  @Nullable
  @Override
  public JSExpression getInitializerOrStub() {
    return getInitializer();
  }

  @Override
  public boolean hasInitializer() {
    StubT stub = getGreenStub();
    return stub != null ? stub.hasInitializer() : getInitializer() != null;
  }

  @Nullable
  @Override
  public String getLiteralOrReferenceInitializerText() {
    StubT stub = getGreenStub();
    if (stub != null) return stub.getLiteralOrReferenceInitializerText();
    JSExpression initializer = getInitializer();
    return initializer instanceof JSLiteralExpression || initializer instanceof JSReferenceExpression ? initializer.getText() : null;
  }

  @Override
  public boolean isConst() {
    StubT stub = getGreenStub();
    return stub != null ? stub.isConst() : isStrictVariableInitializer(this);
  }

  @Override
  public boolean hasBlockScope() {
    StubT stub = getGreenStub();
    return stub != null ? stub.hasBlockScope() : hasBlockScope(getNode());
  }

  /** A variable declared inside a function. */
  @Override
  public boolean isLocal() {
    return PsiTreeUtil.getParentOfType(this, JSFunction.class) != null;
  }

  @Nullable
  @Override
  public PsiElement getTypeElement() {
    return JSPsiImplUtils.getTypeElementFromDeclaration(this);
  }

  /** The stub's type where there is a stub, else the type worked out from the tree. */
  @Nullable
  @Override
  public JSType getType() {
    StubT stub = getGreenStub();
    return stub != null ? doGetStubType(stub) : doGetType();
  }

  /** The type as text: the stub's where there is one, else the written type annotation. */
  @Nullable
  @Deprecated
  public String getTypeString() {
    StubT stub = getGreenStub();
    if (stub != null) return stub.getTypeString();
    PsiElement typeElement = getTypeElement();
    return typeElement == null ? null : typeElement.getText();
  }

  @Nullable
  @Override
  public JSType getJSType() {
    return getType();
  }

  /** The type from the tree: the declared one, else the initializer's, evaluated when asked (as a reference to it is typed). */
  @Nullable
  protected JSType doGetType() {
    JSType declared = doGetExplicitlyDeclaredType();
    JSExpression initializer = declared == null ? getInitializer() : null;
    return initializer == null ? declared : new JSPsiBasedTypeOfType(JSTypeSourceFactory.createTypeSource(initializer, false), initializer, false);
  }

  /** The type serialized in the stub, or null. */
  @Nullable
  protected JSType doGetStubType(@NotNull StubT stub) {
    String typeText = stub.getTypeString();
    return typeText == null ? null : JSTypeUtils.createType(typeText, JSTypeSourceFactory.createTypeSource(this, true));
  }

  /** Its own attribute list, else that of the statement declaring it (where `export const a = 1` keeps its modifiers). */
  @Nullable
  @Override
  public JSAttributeList getAttributeList() {
    JSAttributeList own = PsiTreeUtil.getChildOfType(this, JSAttributeList.class);
    return own == null && getParent() instanceof JSVarStatement ? ((JSVarStatement)getParent()).getAttributeList() : own;
  }

  @NotNull
  @Override
  public JSAttributeList.AccessType getAccessType() {
    JSAttributeList attributeList = getAttributeList();
    return attributeList == null ? JSAttributeList.AccessType.PUBLIC : attributeList.getAccessType();
  }

  @Nullable
  @Override
  public String getQualifiedName() {
    StubT stub = getGreenStub();
    return stub != null ? stub.getQualifiedName() : JSQualifiedNameImpl.buildFromNamespaceAndName(this);
  }

  /** The stub's namespace; a variable read from the tree has none of its own. */
  @Nullable
  @Override
  public JSQualifiedName getNamespace() {
    StubT stub = getGreenStub();
    return stub != null ? stub.getNamespace() : null;
  }

  @Override
  public boolean isNamespaceExplicitlyDeclared() {
    StubT stub = getGreenStub();
    return stub != null && stub.isNamespaceExplicitlyDeclared();
  }

  @NotNull
  @Override
  public JSNamespace getJSNamespace() {
    return JSNamedTypeFactory.createNamespace(getNamespace(), JSSymbolUtil.getContext(this), this, isNamespaceExplicitlyDeclared());
  }

  @Nullable
  @Override
  public JSContext getJSContext() {
    return getJSNamespace().getJSContext();
  }

  @Override
  public boolean isDeprecated() {
    return JSDocumentationUtils.calculateDeprecated(this);
  }

  @NotNull
  @Override
  public JSElementBase.ClassOrInterface isClassOrInterface() {
    return JSElementBase.ClassOrInterface.NONE;
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSVariable(this);
    }
    else {
      super.accept(visitor);
    }
  }
}
