/*
 * Offers and applies a change of a TypeScript class member's access modifier to the level that the
 * subclass returns from getInspectionAccessType. isAvailable accepts a method or a member field in
 * a TypeScript file. It declines when the member already has that access, when an abstract member
 * would become private, or when the member is not its own topmost declaration. invoke then takes
 * one of two paths. A method goes through the change-signature refactoring on its topmost
 * declaration, keeping name, parameters and return type. A field gets a conflict search over its
 * references, a conflicts dialog, and then a write action that rewrites its modifier.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.codeInsight.intention.LowPriorityAction;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.refactoring.JSChangeVisibilityUtil;
import com.intellij.lang.javascript.refactoring.JSVisibilityUtil;
import com.intellij.lang.javascript.refactoring.changeSignature.JSChangeSignatureProcessor;
import com.intellij.lang.javascript.refactoring.changeSignature.JSMethodDescriptor;
import com.intellij.lang.javascript.refactoring.changeSignature.JSParameterInfo;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringConflictsUtil;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TypeScriptModifierIntention extends JavaScriptIntention implements LowPriorityAction {

  @Override
  public void invoke(@NotNull final Project project, final Editor editor, @NotNull final PsiElement element) throws IncorrectOperationException {
    // The method check comes first, so an element inside a function is handled as that function
    // and never as an enclosing field.
    JSFunction method = getFunction(element);
    if (method != null) {
      invokeForFunction(project, method);

      return;
    }
    JSVariable field = getField(element);
    if (field != null) {
      invokeForField(field);
    }
  }

  /**
   * The three stages must stay in this order: collect conflicts under a cancellable modal progress
   * inside a read action, let the user review them, and only then change the PSI in a write
   * action. Either of the first two stages can stop the change.
   */
  private void invokeForField(@NotNull JSVariable field) {
    final JSVisibilityUtil.Options options = JSVisibilityUtil.DEFAULT_OPTIONS;
    JSAttributeList.AccessType newVisibility = getInspectionAccessType();
    final MultiMap<PsiElement, String> conflicts = new MultiMap<>();
    // runProcessWithProgressSynchronously returns false when the user cancels the progress, so
    // canceled is true exactly then and the field is left untouched.
    boolean canceled =
      !ProgressManager.getInstance().runProcessWithProgressSynchronously(() -> ApplicationManager.getApplication().runReadAction(() -> {
        // Every reference in the field's use scope is checked as if the field already had the new
        // visibility; references that are not JSElement instances are skipped, and problems pile
        // up in conflicts keyed by element.
        ReferencesSearch.search(field, field.getUseScope()).forEach((PsiReference reference) -> {
          if (reference instanceof JSElement) {
            JSRefactoringConflictsUtil.checkAccessibility(field, null, newVisibility.toString(), (JSElement)reference, conflicts,
                                                          true, options);
          }
        });
      }), RefactoringBundle.message("detecting.possible.conflicts"), true, field.getProject());
    if (canceled) {
      return;
    }
    // A false result from the dialog stops the change, so the write below happens only after it
    // returns true.
    if (!JSRefactoringUtil.showConflictsDialog(field.getProject(), conflicts)) {
      return;
    }
    // The write action is opened here by hand because startInWriteAction returns false.
    ApplicationManager.getApplication().runWriteAction(() -> JSChangeVisibilityUtil.setVisibility(field, newVisibility, null));
  }

  private void invokeForFunction(@NotNull Project project, @NotNull JSFunction method) {
    // The visibility change targets the topmost declaration found by getParentFunction, not
    // necessarily the method under the caret; if none is found, nothing happens.
    final JSFunction parentFunction = getParentFunction(method, project);
    if (parentFunction == null) {
      return;
    }

    final JSParameterInfo[] parameters = ContainerUtil.toArray(JSMethodDescriptor.getParameters(parentFunction), JSParameterInfo.ARRAY_FACTORY);
    final JSType type = parentFunction.getReturnType();
    final String stringType = type == null ? null : type.getTypeText(JSType.TypeTextFormat.CODE);
    // Name, parameters and return type are passed unchanged, so only the access type differs. The
    // return type text is passed only when the function has a written return type element; an
    // inferred type yields null.
    final JSChangeSignatureProcessor
      processor =
      new JSChangeSignatureProcessor(parentFunction, getInspectionAccessType(), parentFunction.getName(), parentFunction.getReturnTypeElement() == null ? null  : stringType, parameters, Collections.emptySet(), Collections.emptySet());
    // An empty callback is installed before run, so nothing extra is done on the Swing thread
    // after a successful prepare step.
    processor.setPrepareSuccessfulSwingThreadCallback(() -> {
    });
    processor.run();
  }

  /**
   * Climbs the inheritance chain one declaring class at a time. When findDeclaringClassesMap
   * reports zero or several classes, the method itself is the answer. With exactly one, that
   * class's member is followed recursively until it maps to itself. A declaration that is not a
   * function yields null. Example: if the map for C.m points to B.m and B.m's map points to B.m,
   * the call on C.m returns B.m.
   */
  @Nullable
  protected JSFunction getParentFunction(@Nullable JSFunction method, @NotNull Project project) {
    if (method == null) {
      return null;
    }
    Map<JSClass, JSPsiElementBase> map = JSInheritanceUtil.findDeclaringClassesMap(method);
    if (map.size() != 1) {
      return method;
    }
    final Map.Entry<JSClass, JSPsiElementBase> item = ContainerUtil.getFirstItem(map.entrySet());
    if (item == null) {
      return method;
    }
    final JSPsiElementBase value = item.getValue();
    if (!(value instanceof JSFunction)) {
      return null;
    }
    if (value.equals(method)) {
      return method;
    }
    return getParentFunction((JSFunction)value, project);
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    if (!super.isAvailable(project, editor, element)) return false;
    PsiFile file = element.getContainingFile();
    if (!(file instanceof JSFile)) {
      return false;
    }
    if (!DialectDetector.isTypeScript(element)) {
      return false;
    }

    return checkForFunction(project, element) || checkForField(element);
  }

  /**
   * Refuses constructors, functions without an attribute list, and functions outside a class or
   * inside an interface. When the topmost declaration is in another class, that class must not be
   * an interface either. The intention is offered only if the current access differs from the
   * target.
   */
  protected boolean checkForFunction(@NotNull Project project, @NotNull PsiElement element) {
    final TypeScriptFunction function = getFunction(element);
    if (function == null || function.getAttributeList() == null || function.isConstructor()) {
      return false;
    }

    final JSClass jsClass = JSResolveUtil.getClassOfContext(function);
    if (jsClass == null || jsClass.isInterface()) {
      return false;
    }
    JSFunction parentFunction = getParentFunction(function, project);
    if (parentFunction != function) {
      final JSClass parentClass = JSResolveUtil.getClassOfContext(parentFunction);
      if (parentClass == null || parentClass.isInterface()) {
        return false;
      }
    }

    if (JSPsiImplUtils.hasModifier(function, JSAttributeList.ModifierType.ABSTRACT) && getInspectionAccessType() == JSAttributeList.AccessType.PRIVATE) {
      return false;
    }

    JSAttributeList.AccessType modifier = getCurrentModifier(function);
    return modifier != getInspectionAccessType();
  }

  protected boolean checkForField(@NotNull PsiElement element) {
    JSVariable field = getField(element);
    if (field == null || field.getAttributeList() == null) {
      return false;
    }
    JSAttributeList.AccessType modifier = getCurrentModifier(field);
    if (modifier == getInspectionAccessType()) {
      return false;
    }

    if (JSPsiImplUtils.hasModifier(field, JSAttributeList.ModifierType.ABSTRACT) && getInspectionAccessType() == JSAttributeList.AccessType.PRIVATE) {
      return false;
    }

    // Offered only when findTopMembers lists this very field (identity comparison), so a field
    // that redeclares an inherited one is not offered.
    final Collection<JSPsiElementBase> members = JSInheritanceUtil.findTopMembers(field);
    return members.stream().anyMatch(el -> el == field);
  }

  @Nullable
  protected JSAttributeList.AccessType getCurrentModifier(@NotNull JSAttributeListOwner owner) {
    JSAttributeList list = owner.getAttributeList();
    if (list == null) {
      return null;
    }
    return list.getAccessType();
  }

  @Nullable
  protected JSVariable getField(@NotNull PsiElement current) {
    final JSVariable variable = findParentVariable(current, JSVariable.class);
    if (variable == null) {
      return null;
    }
    // A variable that JSUtils.isMember rejects yields null even though it was found.
    return JSUtils.isMember(variable) ? variable : null;
  }

  @Nullable
  protected TypeScriptFunction getFunction(@NotNull PsiElement current) {
    return findParentNamedElement(current, TypeScriptFunction.class);
  }

  @Nls
  @NotNull
  @Override
  public String getFamilyName() {
    // The family name equals the text, so each access level forms its own family.
    return getText();
  }

  @NotNull
  @Override
  public String getText() {
    // The target access type is rendered as a keyword in the TypeScript dialect and inserted into
    // the bundle message.
    return JSBundle.message("typescript.fix.change.member.access", JSVisibilityUtil.accessTypeToKeyword(getInspectionAccessType(), DialectOptionHolder.TS));
  }

  @Override
  public boolean startInWriteAction() {
    // Returns false because invoke manages its own locks: a read action under progress and an
    // explicit write action for fields, and the refactoring processor for methods.
    return false;
  }

  @NotNull
  public abstract JSAttributeList.AccessType getInspectionAccessType();
}
