package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6Property;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A property of an object literal: a name token, a colon and a value; or a shorthand {@code {a}}, whose reference is its name. */
public class JSPropertyImpl extends JSElementImpl implements ES6Property {
  public JSPropertyImpl(@NotNull ASTNode node) {
    super(node);
  }

  /** The name token of a property node: an identifier, a string or a number. */
  @Nullable
  public static ASTNode findNameIdentifier(@NotNull ASTNode property) {
    return property.findChildByType(JSTokenTypes.JS_PROPERTY_NAME_TOKENS_SET);
  }

  /** The indexing handlers that asked to see properties of this name; null when none did. */
  @Nullable
  public static Collection<FrameworkIndexingHandler> getFrameworkHandlersForPropertyName(@Nullable String name) {
    if (name == null) return null;
    List<FrameworkIndexingHandler> result = null;
    for (FrameworkIndexingHandler handler : FrameworkIndexingHandler.getIndexingHandlers()) {
      if (ArrayUtil.contains(name, handler.interestedProperties())) {
        if (result == null) result = new ArrayList<>();
        result.add(handler);
      }
    }
    return result;
  }

  /** What the symbol of a property (a method of the literal too) is read from where no stub holds it: its namespace and access type. */
  public static final class CachedData {
    public final JSNamespace mySymbolNamespace;
    public final JSAttributeList.AccessType myAccessType = JSAttributeList.AccessType.PUBLIC;

    private CachedData(@NotNull PsiElement property) {
      // As a property's own members tell: no namespace, not declared explicitly, on the side read from where it stands.
      mySymbolNamespace = JSNamedTypeFactory.createNamespace(null, JSSymbolUtil.getContext(property), property, false, false);
    }
  }

  /** The symbol data of the property, worked out from the tree at each call. */
  @NotNull
  public static CachedData getCachedData(@NotNull PsiElement property) {
    return new CachedData(property);
  }

  @Override
  @Nullable
  public PsiElement getNameIdentifier() {
    ASTNode identifier = findNameIdentifier(getNode());
    return identifier == null ? null : identifier.getPsi();
  }

  /** No colon and no name token, and the only expression is an unqualified reference: {@code {a}}. */
  @Override
  public boolean isShorthanded() {
    JSExpression[] expressions = PsiTreeUtil.getChildrenOfType(this, JSExpression.class);
    return getNode().findChildByType(JSTokenTypes.COLON) == null && findNameIdentifier(getNode()) == null && expressions != null &&
           expressions.length == 1 && expressions[0] instanceof JSReferenceExpression &&
           ((JSReferenceExpression)expressions[0]).getQualifier() == null;
  }

  /** The expression inside the brackets of a computed name {@code [k]: v}, or null. */
  @Override
  @Nullable
  public JSExpression tryGetComputedPropertyName() {
    ASTNode lbracket = getNode().findChildByType(JSTokenTypes.LBRACKET);
    ASTNode name = lbracket == null ? null : getNode().findChildByType(JSElementTypes.EXPRESSIONS, lbracket);
    return name == null ? null : (JSExpression)name.getPsi();
  }

  @Override
  @Nullable
  public String getName() {
    ASTNode identifier = findNameIdentifier(getNode());
    if (identifier == null) return isShorthanded() ? getValue().getText() : null;
    String text = identifier.getText();
    return JSTokenTypes.STRING_LITERALS.contains(identifier.getElementType()) ? StringUtil.unquoteString(text) : text;
  }

  @Override
  public PsiElement setName(@NotNull String name) {
    return JSPsiImplUtils.setName(this, name);
  }

  @Override
  @Nullable
  public String getInitializerReference() {
    ASTNode colon = getNode().findChildByType(JSTokenTypes.COLON);
    for (PsiElement child = colon == null ? null : colon.getPsi().getNextSibling(); child != null; child = child.getNextSibling()) {
      if (child instanceof JSReferenceExpression) return child.getText();
    }
    return null;
  }

  /** An object literal's property declares no namespace of its own. */
  @Override
  @Nullable
  public com.intellij.lang.javascript.psi.JSQualifiedName getNamespace() {
    return null;
  }

  @Override
  @Nullable
  public String getQualifiedName() {
    return getName();
  }

  @Override
  public boolean isDeprecated() {
    return com.intellij.lang.javascript.documentation.JSDocumentationUtils.calculateDeprecated(this);
  }

  @Override
  public boolean isNamespaceExplicitlyDeclared() {
    return false;
  }

  /** The static or instance side the property is on, read from where the object literal stands. */
  @Override
  @NotNull
  public com.intellij.lang.javascript.psi.types.JSContext getJSContext() {
    return com.intellij.lang.javascript.index.JSSymbolUtil.getContext(this);
  }

  @Override
  @NotNull
  public com.intellij.lang.javascript.psi.JSNamespace getJSNamespace() {
    return com.intellij.lang.javascript.psi.types.JSNamedTypeFactory.buildJSNamespace(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSProperty(this);
    }
    else {
      visitor.visitElement(this);
    }
  }
}
