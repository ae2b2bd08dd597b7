/*
 * Flags a Spring @Value annotation on a static field when one of its literal attribute values
 * carries an injected Spring EL fragment. checkField returns null at once when the project lacks
 * the Spring library. For non-static fields, or annotations without such an injection, it defers
 * to the base implementation. isSpElInjected asks the injected-language manager for the files
 * injected into each literal attribute and reports whether any of them has the Spring EL file
 * type. The problem is anchored on the annotation's name reference, or on the whole annotation
 * when that reference is absent.
 */
package com.intellij.spring.el.inspections;

import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.codeInspection.BaseJavaLocalInspectionTool;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiNameValuePair;
import com.intellij.spring.SpringLibraryUtil;
import com.intellij.spring.el.SpringELBundle;
import com.intellij.spring.el.SpringELFileType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpringElStaticFieldInjectionInspection extends BaseJavaLocalInspectionTool {
  @Override
  @Nullable
  public ProblemDescriptor[] checkField(@NotNull PsiField field, @NotNull InspectionManager manager, boolean isOnTheFly) {
    if (!SpringLibraryUtil.hasSpringLibrary(manager.getProject())) return null;

    final PsiModifierList modifierList = field.getModifierList();
    // A missing modifier list is treated like a non-static field: the base check runs and nothing
    // is reported here.
    if(modifierList == null || !modifierList.hasModifierProperty(PsiModifier.STATIC)) return super.checkField(field, manager, isOnTheFly);

    final PsiAnnotation psiAnnotation = AnnotationUtil.findAnnotation(field, true, "org.springframework.beans.factory.annotation.Value");
    if (psiAnnotation != null && isSpElInjected(psiAnnotation)) {
      PsiJavaCodeReferenceElement nameReferenceElement = psiAnnotation.getNameReferenceElement();
      // Exactly one descriptor is returned, with no quick fixes, so a static field is reported
      // once however many attributes hold Spring EL.
      return new ProblemDescriptor[]{
        manager.createProblemDescriptor(
            nameReferenceElement != null ? nameReferenceElement : psiAnnotation,
            SpringELBundle.message("SpringElStaticFieldInjectionInspection.cannot.inject.in.static.fields"),
            LocalQuickFix.EMPTY_ARRAY, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, true, false)
      };
    }
    return super.checkField(field, manager, isOnTheFly);
  }

  private static boolean isSpElInjected(PsiAnnotation annotation) {
    // A Ref holder is needed because the lambda below can only capture effectively final locals,
    // so it cannot assign a plain boolean.
    final Ref<Boolean> ref = Ref.create(false);

    // Every attribute is checked, not only value. Non-literal values such as constant references
    // are skipped, and enumeration goes on even after a match has set the flag.
    for (PsiNameValuePair pair : annotation.getParameterList().getAttributes()) {
      PsiAnnotationMemberValue value = pair.getValue();
      if (value instanceof PsiLiteralExpression) {
        InjectedLanguageManager manager = InjectedLanguageManager.getInstance(annotation.getProject());
        manager.enumerate(value, (injectedPsi, places) -> {
          if (injectedPsi.getFileType() instanceof SpringELFileType) {
            ref.set(true);
          }
        });
      }
    }
    return ref.get();
  }

  @NotNull
  public String getShortName() {
    return "SpringElStaticFieldInjectionInspection";
  }
}
