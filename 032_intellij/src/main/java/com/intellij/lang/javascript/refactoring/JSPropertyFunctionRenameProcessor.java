/*
 * Extends the JavaScript rename so that renaming one member of a class property also renames its
 * paired members. prepareRenaming adds entries to the shared allRenames map: the getter and setter
 * of an accessor are renamed together, and the field whose name the accessor name maps to gets a
 * matching new name. Renaming a field offers, through a yes/no dialog, to rename its accessors
 * too, and it renames same-named getters and setters declared in interfaces up the class
 * hierarchy. Implicit variables are left out of renaming.
 */
package com.intellij.lang.javascript.refactoring;

import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.ImplicitJSVariableImpl;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.listeners.RefactoringElementListener;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.Processor;
import com.intellij.util.ui.UIUtil;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSPropertyFunctionRenameProcessor extends JSDefaultRenameProcessor {
  @Override
  public boolean canProcessElement(final @NotNull PsiElement element) {
    // Accepts any variable, but a function only when it is a getter or setter.
    return element instanceof JSVariable ||
           element instanceof JSFunction && (((JSFunction)element).isGetProperty() || ((JSFunction)element).isSetProperty());
  }

  public void prepareRenaming(final PsiElement element, final String newName, final Map<PsiElement, String> allRenames) {
    if (element instanceof JSFunction) {
      JSFunction function = (JSFunction)element;
      JSFunction.FunctionKind toFind = null;
      // The lookup targets the opposite accessor kind: a getter looks for its setter and a setter
      // for its getter.
      if (function.isGetProperty()) toFind = JSFunction.FunctionKind.SETTER;
      else if (function.isSetProperty()) toFind = JSFunction.FunctionKind.GETTER;
      if (toFind != null) {
        // Only class members are paired; an accessor outside a class adds nothing to allRenames.
        PsiElement parent = JSResolveUtil.findParent(element);
        if (parent instanceof JSClass) {
          final String funName = function.getName();
          final JSFunction oppositePropertyFunction = ((JSClass)parent).findFunctionByNameAndKind(funName, toFind);
          if (oppositePropertyFunction != null) {
            // Both accessors share one property name, so the opposite one takes exactly newName.
            allRenames.put(oppositePropertyFunction, newName);
          }

          Project project = element.getProject();
          final String expectedFieldName = JSRefactoringUtil.transformAccessorNameToPropertyName(funName, project);
          // When the transform leaves the name unchanged there is no separate field name to look
          // up, so the step is skipped.
          if (!expectedFieldName.equals(funName)) {
            JSVariable variable = ((JSClass) parent).findFieldByName(expectedFieldName);
            if (variable != null) {
              // The field gets the transformed new name, not newName, so it keeps the same naming
              // link to the accessors.
              allRenames.put(variable, JSRefactoringUtil.transformAccessorNameToPropertyName(newName, project));
            }
          }
        }
      }
    }
    else if (element instanceof JSVariable) {
      PsiElement parent = JSResolveUtil.findParent(element);
      if (parent instanceof JSClass) {
        final String name = ((JSVariable)element).getName();
        Project project = element.getProject();
        final String expectedPropertyName = JSRefactoringUtil.transformVarNameToAccessorName(name, project);
        JSFunction getter = null;
        JSFunction setter = null;
        // Accessors are looked up only when the field name maps to a different accessor name.
        if (!expectedPropertyName.equals(name)) {
          getter = ((JSClass)parent).findFunctionByNameAndKind(expectedPropertyName, JSFunction.FunctionKind.GETTER);
          setter = ((JSClass)parent).findFunctionByNameAndKind(expectedPropertyName, JSFunction.FunctionKind.SETTER);
          final String accessorNewName = JSRefactoringUtil.transformVarNameToAccessorName(newName, project);
          // The dialog appears only when at least one accessor exists; in unit test mode it is
          // skipped and the accessors are renamed without asking.
          if ((getter != null || setter != null) && !ApplicationManager.getApplication().isUnitTestMode()) {
            final int rv =
              Messages.showYesNoDialog(JSBundle.message("rename.accessors.dialog.text", accessorNewName),
                                       JSBundle.message("rename.accessors.dialog.title"), UIUtil.getQuestionIcon());
            // Any answer other than yes, including closing the dialog, drops both accessors from
            // the rename.
            if (rv != Messages.YES) {
              getter = setter = null;
            }
          }
          if (getter != null) allRenames.put(getter, accessorNewName);
          if (setter != null) allRenames.put(setter, accessorNewName);
        }


        // The walk matches interface getters and setters by the field's own name and gives them
        // newName untransformed; classes that are not interfaces are passed over.
        JSResolveUtil.processHierarchy((JSClass)parent, new Processor<JSClass>() {
          @Override
          public boolean process(JSClass aClass) {
            if (!aClass.isInterface()) return true;
            JSFunction getter = aClass.findFunctionByNameAndKind(name, JSFunction.FunctionKind.GETTER);
            if (getter != null) allRenames.put(getter, newName);
            getter = aClass.findFunctionByNameAndKind(name, JSFunction.FunctionKind.SETTER);
            if (getter != null) allRenames.put(getter, newName);
            // Returning true keeps the walk going through the whole hierarchy.
            return true;
          }
        }, true);
      }
    }
  }

  /**
   * Checks for accessors the same way prepareRenaming does, but without first comparing the
   * transformed name with the field name.
   */
  public static boolean isFieldWithAccessors(final PsiElement element) {
    if (!(element instanceof JSVariable)) return false;
    final String name = ((JSVariable)element).getName();
    final PsiElement parent = JSResolveUtil.findParent(element);
    if (!(parent instanceof JSClass)) return false;
    final JSClass jsClass = (JSClass)parent;
    final String accessorName = JSRefactoringUtil.transformVarNameToAccessorName(name, element.getProject());
    return jsClass.findFunctionByNameAndKind(accessorName, JSFunction.FunctionKind.GETTER) != null ||
           jsClass.findFunctionByNameAndKind(accessorName, JSFunction.FunctionKind.SETTER) != null;
  }

  @Override
  public PsiElement substituteElementToRename(PsiElement element, @Nullable Editor editor) {
    if (element instanceof ImplicitJSVariableImpl) {
      // Returning null gives the rename no element, so an implicit variable cannot be the rename
      // target.
      return null;
    }
    return super.substituteElementToRename(element, editor);
  }

  @Override
  public void renameElement(PsiElement element, String newName, UsageInfo[] usages, @Nullable RefactoringElementListener listener)
    throws IncorrectOperationException {
    if (element instanceof ImplicitJSVariableImpl) {
      // Returning early leaves both the implicit variable and its usages unchanged.
      return;
    }
    super.renameElement(element, newName, usages, listener);
  }
}
