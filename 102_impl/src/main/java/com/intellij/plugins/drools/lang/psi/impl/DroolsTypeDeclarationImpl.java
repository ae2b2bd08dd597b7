/*
 * PSI node for a type declaration, built on DroolsPsiClassImpl. It exposes the declaration's
 * parts: annotation and field lists, an optional super type and traitable child, and a required
 * type name. Each getter searches the direct children at call time. List getters return all
 * matches in order, and optional getters return the first match or null. Null visitors and null
 * getter results share one static helper, whose argNum picks the message and the exception type.
 */
package com.intellij.plugins.drools.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.plugins.drools.lang.psi.DroolsAnnotation;
import com.intellij.plugins.drools.lang.psi.DroolsField;
import com.intellij.plugins.drools.lang.psi.DroolsSuperType;
import com.intellij.plugins.drools.lang.psi.DroolsTraitable;
import com.intellij.plugins.drools.lang.psi.DroolsTypeDeclaration;
import com.intellij.plugins.drools.lang.psi.DroolsTypeName;
import com.intellij.plugins.drools.lang.psi.DroolsVisitor;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DroolsTypeDeclarationImpl extends DroolsPsiClassImpl implements DroolsTypeDeclaration {
  public DroolsTypeDeclarationImpl(ASTNode node) {
    super(node);
  }

  public void accept(@NotNull DroolsVisitor visitor) {
    if (visitor == null) {
      $$$reportNull$$$0(0);
    }
    visitor.visitTypeDeclaration(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor == null) {
      $$$reportNull$$$0(1);
    }
    if (visitor instanceof DroolsVisitor) accept((DroolsVisitor)visitor);
    else super.accept(visitor);
  }

  @Override
  @NotNull
  public List<DroolsAnnotation> getAnnotationList() {
    List<DroolsAnnotation> list = PsiTreeUtil.getChildrenOfTypeAsList(this, DroolsAnnotation.class);
    if (list == null) $$$reportNull$$$0(2);
    return list;
  }

  @Override
  @NotNull
  public List<DroolsField> getFieldList() {
    List<DroolsField> list = PsiTreeUtil.getChildrenOfTypeAsList(this, DroolsField.class);
    if (list == null) $$$reportNull$$$0(3);
    return list;
  }

  @Override
  @Nullable
  public DroolsSuperType getSuperType() {
    // Only the first DroolsSuperType child is returned. Any further ones are reachable only by
    // walking the children directly.
    return findChildByClass(DroolsSuperType.class);
  }

  @Override
  @Nullable
  public DroolsTraitable getTraitable() {
    return findChildByClass(DroolsTraitable.class);
  }

  @Override
  @NotNull
  public DroolsTypeName getTypeName() {
    // The type name is mandatory, unlike the super type and traitable. A missing name therefore
    // surfaces as an exception instead of null.
    DroolsTypeName typeName = findNotNullChildByClass(DroolsTypeName.class);
    if (typeName == null) $$$reportNull$$$0(4);
    return typeName;
  }

  /**
   * argNum codes: 0 and 1 are the two accept overloads, and 2 to 4 are getAnnotationList,
   * getFieldList and getTypeName. The switches below build the format string and its arguments in
   * steps, so their cases must stay consistent when a getter is added.
   */
  private static void $$$reportNull$$$0(int argNum) {
    String msg;
    switch (argNum) {
      case 2:
      case 3:
      case 4:
        msg = "@NotNull method %s.%s must not return null";
        break;
      default:
        msg = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
        break;
    }
    // Return-value messages take two arguments (class, method) and parameter messages take three
    // (parameter, class, method), so the array length matches the message chosen above.
    Object[] args;
    switch (argNum) {
      case 2:
      case 3:
      case 4:
        args = new Object[]{"com/intellij/plugins/drools/lang/psi/impl/DroolsTypeDeclarationImpl", null};
        break;
      default:
        args = new Object[]{"visitor", "com/intellij/plugins/drools/lang/psi/impl/DroolsTypeDeclarationImpl", null};
        break;
    }
    // For argNum 3 this fills the method slot, giving '@NotNull method
    // com/intellij/.../DroolsTypeDeclarationImpl.getFieldList must not return null'. The default
    // branch rewrites the class slot with the same class path.
    switch (argNum) {
      case 2:
        args[1] = "getAnnotationList";
        break;
      case 3:
        args[1] = "getFieldList";
        break;
      case 4:
        args[1] = "getTypeName";
        break;
      default:
        args[1] = "com/intellij/plugins/drools/lang/psi/impl/DroolsTypeDeclarationImpl";
        break;
    }
    // Only the three-argument parameter message has a third slot, which is set to accept. argNum 0
    // yields "Argument for @NotNull parameter 'visitor' of .../DroolsTypeDeclarationImpl.accept
    // must not be null".
    switch (argNum) {
      case 2:
      case 3:
      case 4:
        break;
      default:
        args[2] = "accept";
        break;
    }
    String msg1 = String.format(msg, args);
    RuntimeException exception;
    // Null getter results raise IllegalStateException, and null arguments raise
    // IllegalArgumentException.
    switch (argNum) {
      case 2:
      case 3:
      case 4:
        exception = new IllegalStateException(msg1);
        break;
      default:
        exception = new IllegalArgumentException(msg1);
        break;
    }
    throw exception;
  }
}
