package com.ixretro.inspectjs.validity;

import com.intellij.lang.javascript.dialects.JSLanguageLevel;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * Reserved words used as names. From ECMAScript 5 on, reserved words are allowed as property names.
 */
public class ReservedWordUsedAsNameJSInspection {

  /** Whether the element's JavaScript language level is ES5 or a level built on it. */
  public static boolean dialectIsES5OrAbove(@NotNull PsiElement element) {
    JSLanguageLevel level = JSLanguageLevel.ofElement(element);
    return level != null && level.isES5Compatible();
  }
}
