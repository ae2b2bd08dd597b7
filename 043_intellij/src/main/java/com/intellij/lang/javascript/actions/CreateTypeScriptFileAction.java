/*
 * Provides a new-file action that creates a file from the internal file template named "TypeScript
 * File". The action is offered only when the base action's own availability check passes and the
 * context has a module that is a web module. The inherited flow supplies the entered name and the
 * target directory to create, which returns the single element built from the template. DumbAware
 * lets the action run while indexes are being built.
 */
package com.intellij.lang.javascript.actions;

import com.intellij.ide.actions.CreateFileAction;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.ide.fileTemplates.FileTemplateUtil;
import com.intellij.lang.javascript.TypeScriptFileType;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.WebModuleTypeBase;
import com.intellij.openapi.project.DumbAware;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CreateTypeScriptFileAction extends CreateFileAction implements DumbAware {
  public CreateTypeScriptFileAction() {
    super("TypeScript File", "Creates a new TypeScript file", TypeScriptFileType.INSTANCE.getIcon());
  }

  @Override
  @Nullable
  protected String getDefaultExtension() {
    return "ts";
  }

  @Override
  protected boolean isAvailable(final DataContext dataContext) {
    // The base check runs first, so the module lookup only happens where the base action already
    // allows creation. A context without a module hides the action rather than failing.
    if (!super.isAvailable(dataContext)) return false;
    final Module module = LangDataKeys.MODULE.getData(dataContext);
    if (module == null) {
      return false;
    }
    return WebModuleTypeBase.isWebModule(module);
  }

  @Override
  @NotNull
  protected PsiElement[] create(final String newName, final PsiDirectory directory) throws Exception {
    // The lookup uses the exact internal template name, so it must match a registered template.
    // Template properties are passed as null.
    final FileTemplate template = FileTemplateManager.getInstance().getInternalTemplate("TypeScript File");
    final PsiElement element = FileTemplateUtil.createFromTemplate(template, newName, null, directory);
    // The inherited contract expects an array, so the one created element is wrapped in it.
    return new PsiElement[]{element};
  }
}
