/*
 * Picks the class and interface icons for JavaScript-family PSI elements, per language.
 * getForLanguage asks the "JavaScript.iconProvider" extension point for the provider registered
 * for the element's language, and falls back to a shared default when the element is null or
 * nothing is registered. Subclasses override only the icons that differ.
 */
package com.intellij.lang.javascript.psi.ecmal4.impl;

import com.intellij.lang.LanguageExtension;
import com.intellij.openapi.util.IconLoader;
import com.intellij.psi.PsiElement;
import com.intellij.util.PlatformIcons;

import icons.JavaScriptPsiIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSIconProvider {
  public static final LanguageExtension<JSIconProvider> INSTANCE
    = new LanguageExtension<JSIconProvider>("JavaScript.iconProvider");

  public Icon getClassIcon() {
    return JavaScriptPsiIcons.Classes.JavaScriptClass;
  }

  public Icon getInterfaceIcon() {
    return PlatformIcons.INTERFACE_ICON;
  }

  /**
   * Shared fallback from getForLanguage: the JavaScript class icon plus the platform interface
   * icon.
   */
  public  static final JSIconProvider DEFAULT_INSTANCE = new JSIconProvider();

  public static final Icon HTML_TAG_ICON = IconLoader.getIcon("/nodes/tag.svg");

  /** The provider registered for the element's language, or the default one. */
  @NotNull
  public static JSIconProvider getForLanguage(@Nullable PsiElement element) {
    JSIconProvider provider = element != null ? INSTANCE.forLanguage(element.getLanguage()) : null;
    return provider != null ? provider : DEFAULT_INSTANCE;
  }
  /**
   * Ready-made ActionScript provider that callers can use directly, without the language lookup.
   */
  public  static final JSIconProvider AS_INSTANCE = new ASIconProvider();

  public static class ASIconProvider extends JSIconProvider {
    @Override
    public Icon getClassIcon() {
      return JavaScriptPsiIcons.Classes.ActionScriptClass;
    }

    @Override
    public Icon getInterfaceIcon() {
      return JavaScriptPsiIcons.Classes.ActionScriptInterface;
    }
  }

  /**
   * Only the class icon is overridden, so TypeScript interfaces keep the inherited platform
   * interface icon.
   */
  public static class TypeScriptIconProvider extends JSIconProvider {
    @Override
    public Icon getClassIcon() {
      return JavaScriptPsiIcons.Classes.TypeScriptClass;
    }
  }
}
