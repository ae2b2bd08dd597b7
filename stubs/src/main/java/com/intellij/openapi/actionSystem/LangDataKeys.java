// Stand-in for the host: the language-related data keys.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.util.Condition;

public class LangDataKeys extends CommonDataKeys {
  public static final DataKey<Condition<AnAction>> PRESELECT_NEW_ACTION_CONDITION = DataKey.create("newElementAction.preselect.id");

  public static final DataKey<com.intellij.openapi.module.Module> MODULE = DataKey.create("module");

  public static final DataKey<com.intellij.psi.PsiElement[]> PSI_ELEMENT_ARRAY = DataKey.create("psi.Element.array");

  /**
   * The platform names this key "context.Module", so the name here differs.
   */
  public static final DataKey<com.intellij.openapi.module.Module> MODULE_CONTEXT = DataKey.create("module.context");
}
