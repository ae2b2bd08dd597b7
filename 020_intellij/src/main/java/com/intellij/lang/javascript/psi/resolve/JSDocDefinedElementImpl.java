/*
 * A light PSI element for a name that is defined only in JSDoc, carrying a fixed type and attached
 * to a real parent element. It has no name identifier of its own: its validity, file, text offset
 * and parent all come from the parent, and renaming it throws. copy, equals and hashCode all work
 * on the same three fields.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.light.LightElement;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSDocDefinedElementImpl extends LightElement implements JSQualifiedNamedElement {
  @NotNull
  private final String myName;
  @NotNull
  private final JSType myType;
  private final PsiElement myParent;

  public JSDocDefinedElementImpl(@NotNull String name, @NotNull JSType type, PsiElement parent) {
    // The manager and language are read from the parent, so a null parent fails here even though
    // the parameter is not annotated.
    super(parent.getManager(), parent.getContainingFile().getLanguage());
    myName = name;
    myType = type;
    myParent = parent;
  }

  public String getQualifiedName() {
    return myName;
  }

  /** The qualified name is the bare name, so there is no namespace; like an export alias, the element is static, public and not deprecated. */
  @Nullable
  public JSQualifiedName getNamespace() {
    return null;
  }

  public boolean isNamespaceExplicitlyDeclared() {
    return true;
  }

  @NotNull
  public JSContext getJSContext() {
    return JSContext.STATIC;
  }

  @NotNull
  public JSAttributeList.AccessType getAccessType() {
    return JSAttributeList.AccessType.PUBLIC;
  }

  public boolean isDeprecated() {
    return false;
  }

  @NotNull
  public JSElementBase.ClassOrInterface isClassOrInterface() {
    return JSElementBase.ClassOrInterface.NONE;
  }

  @NotNull
  public JSNamespace getJSNamespace() {
    // The namespace has no qualified name and a static context, and it is marked explicit,
    // matching isNamespaceExplicitlyDeclared.
    return JSNamedTypeFactory.createNamespace(null, JSContext.STATIC, this, true);
  }

  @Nullable
  public ASTNode findNameIdentifier() {
    return null;
  }

  public String toString() {
    return "jsdoc_defined_element:" + myName + ", parent:" + myParent;
  }

  @Nullable
  public PsiElement getNameIdentifier() {
    return null;
  }

  public boolean isValid() {
    // The element becomes invalid as soon as its parent does.
    return myParent.isValid();
  }

  public PsiElement getParent() {
    return myParent;
  }

  public PsiFile getContainingFile() {
    return myParent.getContainingFile();
  }

  public void accept(@NotNull PsiElementVisitor visitor) {
    // JavaScript visitors get visitJSElement; any other visitor gets the generic visitElement.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSElement(this);
    }
    else {
      visitor.visitElement(this);
    }
  }

  public PsiElement copy() {
    // The copy shares the same type and parent objects, so it compares equal to the original.
    return new JSDocDefinedElementImpl(myName, myType, myParent);
  }

  @NotNull
  public String getName() {
    return myName;
  }

  public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
    throw new IncorrectOperationException();
  }

  public int getTextOffset() {
    // Navigation to this element lands on the parent's offset.
    return myParent.getTextOffset();
  }

  @NotNull
  public JSType getType() {
    return myType;
  }

  public boolean equals(Object obj) {
    if (obj == null || !(obj instanceof JSDocDefinedElementImpl)) return false;
    JSDocDefinedElementImpl other = (JSDocDefinedElementImpl)obj;
    // Names are compared by value, while type and parent are compared by identity; equal elements
    // therefore share a type object and get the same hash.
    return myName.equals(other.myName) && (myType == other.myType) && (myParent == other.myParent);
  }

  public int hashCode() {
    int result;
    result = myName.hashCode();
    result = 31 * result + myType.hashCode();
    result = 31 * result + (myParent != null ? myParent.hashCode() : 0);
    return result;
  }
}
