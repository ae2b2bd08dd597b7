/*
 * Links a string literal naming a JAX-RS path parameter to the matching template variable in a
 * javax.ws.rs.Path annotation, supporting navigation, usage checks and rename. resolve walks
 * outward through the literal's enclosing members and resolves through the RestPathReference on
 * the first Path value whose variable has the same name. For an enclosing class with no match, it
 * also tries every indexed method path whose method returns that class or takes it as a BeanParam,
 * covering sub-resources. isReferenceTo compares the nearest Path-annotated owners that declare
 * the name on both sides.
 */
package com.intellij.ws.rest.references;

import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiType;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.ws.references.WSReference;
import com.intellij.ws.rest.RSBundle;
import com.intellij.ws.rest.model.jam.RSJamModel;
import com.intellij.ws.rest.model.jam.RSJamPsiMethodPath;
import com.intellij.ws.rest.utils.RSUtils;

import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PathParamReference extends WSReference<PsiLiteralExpression> {

  /**
   * Not final because handleElementRename swaps in the replacement literal.
   */
  private PsiLiteralExpression myParam;
  /**
   * Read once at construction; null when the literal's value is not a String.
   */
  private final String myStringValue;

  public PathParamReference(PsiLiteralExpression pathParamLiteral) {
    super(pathParamLiteral, true);
    myParam = pathParamLiteral;
    final Object value = myParam.getValue();
    myStringValue = value instanceof String ? (String)value : null;
  }

  public PsiElement resolve() {
    // A non-string literal never resolves.
    if (myStringValue == null) return null;
    PsiElement member = myParam;
    // Moves outward one member at a time (method, then class, then outer class) until a match is
    // found or the file's top is reached.
    while ((member = PsiTreeUtil.getParentOfType(member, PsiMember.class)) != null) {
      final PsiAnnotation annotation = AnnotationUtil.findAnnotation((PsiMember)member, new String[]{"javax.ws.rs.Path"});
      if (annotation != null) {
        final RestPathReference pathReference = getPathReference(annotation);
        // A Path annotation whose template lacks the name does not stop the search; the class
        // checks and outer members are still tried.
        if (pathReference != null) {
          return pathReference.resolve();
        }
      }

      if (member instanceof PsiClass) {
        final Project project = member.getProject();
        RSJamModel model = RSJamModel.getModel(project);
        // Scans every indexed method path in all scope and returns on the first sub-resource whose
        // template names this parameter.
        for (RSJamPsiMethodPath path : model.getPsiMethodPaths(GlobalSearchScope.allScope(project))) {
          if (isSubResourcePath((PsiClass)member, path)) {
            final PsiAnnotation pathAnnotation = path.getAnnotation();
            if (pathAnnotation != null) {
              RestPathReference reference = getPathReference(pathAnnotation);
              if (reference != null) {
                return reference.resolve();
              }
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * True when the method returns the class, or any BeanParam-annotated parameter has it as its
   * type; for example a method returning OrderResource makes OrderResource a sub-resource of that
   * method's path.
   */
  private static boolean isSubResourcePath(@NotNull PsiClass psiClass, @NotNull RSJamPsiMethodPath path) {
    final PsiMethod psiMethod = path.getPsiElement();
    final PsiType returnType = psiMethod.getReturnType();
    if (returnType instanceof PsiClassType && psiClass.equals(((PsiClassType)returnType).resolve())) {
      return true;
    }
    else {
      for (PsiParameter parameter : psiMethod.getParameterList().getParameters()) {
        if (AnnotationUtil.isAnnotated(parameter, "javax.ws.rs.BeanParam", 0)) {
          final PsiType psiType = parameter.getType();
          if (psiType instanceof PsiClassType && psiClass.equals(((PsiClassType)psiType).resolve())) {
            return true;
          }
        }
      }
    }

    return false;
  }

  @Nullable
  private RestPathReference getPathReference(@NotNull final PsiAnnotation annotation) {
    final PsiAnnotationMemberValue attributeValue = annotation.findAttributeValue("value");
    if (attributeValue != null) {
      PsiElement element = attributeValue.getOriginalElement();
      if (element instanceof PsiLiteralExpression) {
        for (PsiReference reference : element.getReferences()) {
          if (reference instanceof RestPathReference) {
            RestPathReference pathReference = (RestPathReference)reference;
            if (myStringValue.equals(pathReference.getName())) {
              return pathReference;
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * Letters, digits, underscore and hyphen only; the star also accepts the empty string.
   */
  private final Pattern GOOD_PATH_NAME = Pattern.compile("[a-zA-Z0-9_-]*");

  public PsiElement handleElementRename(String newElementName) throws IncorrectOperationException {
    // Names with other characters leave the literal untouched and the current one is returned.
    if (GOOD_PATH_NAME.matcher(newElementName).matches()) {
      final PsiExpression newLiteral = JavaPsiFacade.getElementFactory(((PsiLiteralExpression)getElement()).getProject())
        .createExpressionFromText("\"" + newElementName + "\"", myParam.getContext());

      // replace returns the element now in the tree, which later calls must use.
      myParam = (PsiLiteralExpression)myParam.replace(newLiteral);
    }
    return myParam;
  }

  @Override
  @NotNull
  public String getValue() {
    return myStringValue == null ? "" : myStringValue;
  }

  public boolean isReferenceTo(final PsiElement element) {
    if (!(element instanceof PathParamPsiElement)) {
      return false;
    }
    // Blank or whitespace names never count as references.
    if (StringUtil.isEmptyOrSpaces(myStringValue)) {
      return false;
    }
    if (!myStringValue.equals(((PathParamPsiElement)element).getName())) {
      return false;
    }
    return isMyParent((PathParamPsiElement)element);
  }

  private boolean isMyParent(@NotNull PathParamPsiElement element) {
    // Each side's owner is the nearest enclosing Path-annotated member whose template declares
    // myStringValue.
    final PsiMember pathParent = findParent(myStringValue, element);
    final PsiMember myPathParent = findParent(myStringValue, myParam);
    // Also true when neither side has such an owner.
    if (pathParent == myPathParent) {
      return true;
    }
    // Sub-resource case: the literal's class has no declaring Path, but the target's owner is a
    // method or field typed as that class, so the class inherits the parameter.
    if (myPathParent == null) {
      final PsiClass resourceClass = getMemberClass(pathParent);
      if (resourceClass != null) {
        return resourceClass.equals(PsiTreeUtil.getParentOfType(myParam, PsiClass.class));
      }
    }
    return false;
  }

  @Nullable
  private static PsiClass getMemberClass(@NotNull final PsiMember pathParent) {
    PsiType type = null;
    if (pathParent instanceof PsiMethod) {
      type = ((PsiMethod)pathParent).getReturnType();
    }
    if (pathParent instanceof PsiField) {
      type = ((PsiField)pathParent).getType();
    }
    return type instanceof PsiClassType ? ((PsiClassType)type).resolve() : null;
  }

  @Nullable
  private static PsiMember findParent(final String param, @NotNull PsiElement member) {
    // Starts above the given element and returns null when no enclosing Path template lists the
    // name.
    PsiMember parent = PsiTreeUtil.getParentOfType(member, PsiMember.class);
    while (parent != null) {
      final PsiAnnotation path = AnnotationUtil.findAnnotation(parent, new String[]{"javax.ws.rs.Path"});
      if (path != null && RSUtils.findPathParamNames(path).contains(param)) {
        return parent;
      }
      parent = PsiTreeUtil.getParentOfType(parent, PsiMember.class);
    }
    return null;
  }

  @Override
  @NotNull
  public Object[] getVariants() {
    // No completion variants are offered.
    return EMPTY_ARRAY;
  }

  @NotNull
  public String getUnresolvedMessagePattern() {
    return RSBundle.message("cannot.resolve.param");
  }

}
