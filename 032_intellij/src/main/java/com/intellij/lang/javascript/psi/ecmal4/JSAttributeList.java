package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.ecma6.ES6Decorator;
import com.intellij.lang.javascript.psi.stubs.JSAttributeListStub;
import com.intellij.psi.PsiElement;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.util.PlatformIcons;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.util.Locale;

/**
 * The modifiers and attributes of a declaration.
 */
public interface JSAttributeList extends JSElement, StubBasedPsiElement<JSAttributeListStub> {
  /** The access levels TypeScript writes as modifiers: public, private and protected. */
  java.util.List<AccessType> TYPESCRIPT_ACCESS_TYPE_LIST =
    java.util.Collections.unmodifiableList(java.util.Arrays.asList(AccessType.PUBLIC, AccessType.PRIVATE, AccessType.PROTECTED));

  /**
   * The access level a declaration is given.
   */
  enum AccessType {
    PACKAGE_LOCAL, PUBLIC, PROTECTED, PRIVATE;

    /** The visibility icon of this access level. */
    public Icon getIcon() {
      switch (this) {
        case PUBLIC: return PlatformIcons.PUBLIC_ICON;
        case PROTECTED: return PlatformIcons.PROTECTED_ICON;
        case PRIVATE: return PlatformIcons.PRIVATE_ICON;
        default: return PlatformIcons.PACKAGE_LOCAL_ICON;
      }
    }
  }

  /**
   * The modifier keywords a declaration may carry.
   */
  enum ModifierType {
    EXPORT, DECLARE, CONST, OVERRIDE, VIRTUAL, STATIC, ABSTRACT, READONLY, FINAL, NATIVE, DYNAMIC, ASYNC,
    GENERATOR, GET, SET;

    /** The keyword written in the source. */
    public final String keyword = name().toLowerCase(Locale.ROOT);
  }

  boolean hasModifier(@NotNull ModifierType modifier);

  /** True only where the modifier is written in the source, not implied. */
  boolean hasExplicitModifier(@NotNull ModifierType modifier);

  /** The keyword element of the modifier, or null where it is not written. */
  @Nullable
  PsiElement findModifierElement(@NotNull ModifierType modifier);

  @Nullable
  String getNamespace_2();

  ES6Decorator @NotNull [] getDecorators();

  JSAttribute @NotNull [] getAttributes();

  @Nullable
  JSConditionalCompileVariableReference getConditionalCompileVariableReference();

  AccessType getAccessType();

  AccessType getExplicitAccessType();

  /** The keyword element of the access level written in the list (public, protected, private, internal), or null. */
  @Nullable
  default PsiElement findAccessTypeElement() {
    for (PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) {
      if (com.intellij.lang.javascript.JSTokenTypes.ACCESS_MODIFIERS.contains(child.getNode().getElementType())) return child;
    }
    return null;
  }

  /** Whether the declaration has a {@code #private} name. */
  default boolean hasPrivateSharp() {
    return false;
  }
}
