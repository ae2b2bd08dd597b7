/*
 * Changes, removes or renders the access modifier of a JavaScript or TypeScript declaration. Both
 * short setVisibility overloads lead to the three-argument one, which needs write access and a
 * writable file. TypeScript declarations that already have an attribute list go through
 * JSChangeVisibilityHandler; every other case rebuilds the attribute list through
 * JSAttributeListWrapper. accessTypeToCodeString decides what keyword text, if any, the element's
 * dialect should print.
 */
package com.intellij.lang.javascript.refactoring;

import com.intellij.codeInsight.FileModificationService;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.validation.fixes.JSAttributeListWrapper;
import com.intellij.lang.javascript.validation.fixes.JSChangeVisibilityHandler;
import com.intellij.lang.typescript.formatter.TypeScriptCodeStyleSettings;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSChangeVisibilityUtil {
  public static void setVisibility(final JSAttributeListOwner method, @Nullable final JSAttributeList.AccessType accessType) {
    // A null access type does nothing, so the namespace branch of the three-argument overload is
    // never reached from here.
    if (accessType == null) return;
    setVisibility(method, accessType, null);
  }

  public static void setVisibility(final JSAttributeListOwner method, final @Nullable String accessType) {
    if (accessType != null) {
      // valueOf needs the exact enum constant name, such as "PUBLIC"; any other text throws
      // IllegalArgumentException.
      setVisibility(method, JSAttributeList.AccessType.valueOf(accessType));
    }
  }

  public static void setVisibility(@NotNull JSAttributeListOwner startElement, @Nullable final JSAttributeList.AccessType accessType,
                                   @Nullable String customNsKeyword) {
    // Asserts that the caller holds a write action, which the PSI edits below need.
    ApplicationManager.getApplication().assertWriteAccessAllowed();

    final FileModificationService service = FileModificationService.getInstance();
    if (!service.preparePsiElementForWrite(startElement)) return;

    final JSAttributeList attrList = startElement.getAttributeList();
    if (attrList != null && DialectDetector.isTypeScript(startElement)) {
      new JSChangeVisibilityHandler(attrList, accessType, false).apply();
    } else {
      final JSAttributeListWrapper modifierList = new JSAttributeListWrapper(attrList);
      // An access type wins over the namespace: the custom namespace keyword is applied only when
      // no access type is given.
      if (accessType != null) modifierList.overrideAccessType(accessType);
      else if (customNsKeyword!=null) modifierList.overrideNamespace(customNsKeyword);
      modifierList.applyTo(startElement);
    }
  }

  public static void removeAccessModifier(JSAttributeListOwner startElement) {
    final JSAttributeList attributeList = startElement.getAttributeList();
    if (attributeList == null) return;
    JSAttributeListWrapper wrapper = new JSAttributeListWrapper(attributeList);
    wrapper.removeAccessModifier();
    wrapper.applyTo(startElement);
  }

  public static String accessTypeToCodeString(@NotNull JSAttributeList.AccessType type, @Nullable PsiElement context) {
    DialectOptionHolder dialect = context == null ? null : DialectDetector.dialectOfElement(context);
    // ECMAScript 6 dialects print no access keyword, so the empty string is returned for every
    // type.
    if (dialect != null && dialect.isECMA6) return "";
    // In TypeScript, public stays implicit unless the code style setting asks for it; context
    // cannot be null here because dialect is not.
    if (type == JSAttributeList.AccessType.PUBLIC && dialect != null && dialect.isTypeScript &&
        !TypeScriptCodeStyleSettings.getTypeScriptSettings(context.getProject()).USE_PUBLIC_MODIFIER) {
      return "";
    }
    return JSVisibilityUtil.accessTypeToKeyword(type);
  }
}
