/*
 * Resolves a SOAP fault code string to the matching enum constant of Spring WS's FaultCode
 * annotation class, and lists all constant names for completion. Each call to resolve or
 * getVariants searches the project scope again and rebuilds the name map, so nothing is cached
 * between calls.
 */
package com.intellij.spring.ws.converters;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiEnumConstant;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.hash.HashMap;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class SoapFaultReference extends PsiReferenceBase<PsiElement> {

  public SoapFaultReference(@NotNull PsiElement element) {
    super(element);
  }

  public SoapFaultReference(PsiElement element, TextRange rangeInElement) {
    super(element, rangeInElement);
  }

  public PsiElement resolve() {
    // The value is trimmed first, so a name padded with spaces still resolves. A name with no
    // matching constant, or a FaultCode class that cannot be found, gives null.
    return getPsiEnumConstants().get(getValue().trim());
  }

  @NotNull
  private Map<String, PsiEnumConstant> getPsiEnumConstants() {
    Map<String, PsiEnumConstant> psiFields = new HashMap<String, PsiEnumConstant>();
    final Project project = getElement().getProject();
    PsiClass faultCodeClass = JavaPsiFacade.getInstance(project).findClass("org.springframework.ws.soap.server.endpoint.annotation.FaultCode",
                                                                           GlobalSearchScope.allScope(project));
    if (faultCodeClass != null) {
      final PsiField[] fields = faultCodeClass.getAllFields();
      for (PsiField field : fields) {
        // getAllFields also returns inherited fields, so only enum constants are kept; any other
        // field would otherwise show up as a fault code.
        if (field instanceof PsiEnumConstant) {
          psiFields.put(field.getName(), (PsiEnumConstant)field);
        }
      }
    }
    return psiFields;
  }

  @NotNull
  public Object[] getVariants() {
    final Object[] objects = ArrayUtil.toObjectArray(getPsiEnumConstants().keySet());
    return objects;
  }
}
