/*
 * Drives the Spring Data repository method return-type inspection on hand-built PSI stubs and
 * checks which return types it reports. The inspection instance is taken from the plugin
 * registry's local inspection extensions by its short name. Each check builds a method with a
 * given name and return type and runs checkRepositoryMethod against a repository interface whose
 * domain type is demo.Person. It then collects the description templates of the problems, all of
 * which must point at the return type element. Exists queries must return boolean, finders may
 * return the domain type, a primitive or a type parameter, and other types are reported.
 */
package com.intellij.spring.data.commons.inspections;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameterList;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypeElement;
import com.intellij.psi.PsiTypeParameter;
import com.intellij.spring.data.commons.model.jam.SpringRepositoryDefinition;
import com.intellij.spring.model.jam.JamPsiMemberSpringBean;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SpringDataReturnTypeInspectionTest {
  /**
   * Shared stubs: the domain class, the repository interface, and a module that provides no
   * services.
   */
  private static final PsiClass DOMAIN = psiClass("demo.Person", false);
  private static final PsiClass REPOSITORY = psiClass("demo.PersonRepository", true);
  private static final Module MODULE = new Module() {
    @Override
    public <T> T getService(@NotNull Class<T> serviceClass) {
      return null;
    }
  };

  /**
   * Fails at class load with a NoSuchElementException from orElseThrow if no local inspection has
   * this short name.
   */
  private static final SpringDataRepositoryMethodReturnTypeInspection INSPECTION = (SpringDataRepositoryMethodReturnTypeInspection)
    PluginDescriptorRegistry.getInstance().getInstance(PluginDescriptorRegistry.getInstance().getExtensions("com.intellij.localInspection").stream()
      .filter(r -> "SpringDataRepositoryMethodReturnTypeInspection".equals(r.attributes.get("shortName"))).findFirst().orElseThrow());

  @Test
  void existsQueriesMustReturnBoolean() {
    assertEquals(List.of(), problems("existsByName", PsiType.BOOLEAN));
    assertEquals(List.of("!incorrect.method.of.explicit.subject.return.type!"), problems("existsByName", PsiType.INT));
    // the domain class is not consulted for exists queries
    assertEquals(1, problems("existsByName", classType(DOMAIN)).size());
  }

  @Test
  void finderReturnsDomainTypePrimitiveOrTypeParameter() {
    assertEquals(List.of(), problems("findByName", classType(DOMAIN)));
    assertEquals(List.of(), problems("findByName", PsiType.INT));
    assertEquals(List.of(), problems("countByName", PsiType.LONG));
    // A class type resolving to a type parameter is accepted for a finder.
    assertEquals(List.of(), problems("findByName", classType(new PsiTypeParameter() {
    })));
  }

  @Test
  void finderReturningAnUnrelatedTypeIsReported() {
    // demo.Other resolves to a different PsiClass instance than DOMAIN, so the stub types are not
    // assignable and the finder is reported.
    assertEquals(List.of("!incorrect.method.return.type!"), problems("findByName", classType(psiClass("demo.Other", false))));
    // an interface that is no projection of the domain class
    assertEquals(1, problems("findByName", classType(psiClass("demo.Named", true))).size());
  }

  @Test
  void repositoryDefinitionIsAJamSpringBean() {
    // The repository definition's JAM metadata is checked: its key is a kind of the PSI member
    // Spring bean key, and its annotation and attribute links carry the names below.
    assertTrue(SpringRepositoryDefinition.META.getJamKey().isKindOf(JamPsiMemberSpringBean.PSI_MEMBER_SPRING_BEAN_JAM_KEY));
    assertEquals("org.springframework.data.repository.RepositoryDefinition",
                 SpringRepositoryDefinition.META.getAnnotations().get(0).getAnnoName());
    assertEquals("domainClass", SpringRepositoryDefinition.DOMAIN_CLASS_ATTR_META.getAttributeLink());
    assertEquals("idClass", SpringRepositoryDefinition.ID_CLASS_ATTR_META.getAttributeLink());
  }

  private static List<String> problems(String methodName, PsiType returnType) {
    PsiTypeElement returnTypeElement = new PsiTypeElement() {
    };
    PsiMethod method = new PsiMethod() {
      @Override
      public PsiType getReturnType() {
        return returnType;
      }

      @Override
      public @NotNull PsiParameterList getParameterList() {
        // Throwing here makes the test fail if the inspection reads the parameters during any of
        // these checks.
        throw new UnsupportedOperationException();
      }

      @Override
      public PsiTypeElement getReturnTypeElement() {
        return returnTypeElement;
      }

      @Override
      public @NotNull String getName() {
        return methodName;
      }
    };
    // A fresh holder per call, so results never mix between checks.
    ProblemsHolder holder = new ProblemsHolder(new InspectionManager(ProjectManager.getInstance().getDefaultProject()), null, true);
    INSPECTION.checkRepositoryMethod(holder, REPOSITORY, method, MODULE, Pair.create(DOMAIN, classType(DOMAIN)));
    List<String> messages = new ArrayList<>();
    for (ProblemDescriptor problem : holder.getResults()) {
      // Each problem must be anchored on the return type element, not on the method.
      assertEquals(returnTypeElement, problem.getPsiElement());
      messages.add(problem.getDescriptionTemplate());
    }
    return messages;
  }

  private static PsiClass psiClass(String name, boolean isInterface) {
    return new PsiClass() {
      @Override
      public String getQualifiedName() {
        return name;
      }

      @Override
      public String getName() {
        // The simple name is the part after the last dot, e.g. "demo.Person" gives "Person"; a
        // name with no dot stays whole, since lastIndexOf returns -1.
        return name.substring(name.lastIndexOf('.') + 1);
      }

      @Override
      public boolean isInterface() {
        return isInterface;
      }
    };
  }

  /** A class type assignable from the types of the same class. */
  private static PsiClassType classType(PsiClass psiClass) {
    return new PsiClassType() {
      @Override
      public PsiClass resolve() {
        return psiClass;
      }

      @Override
      public boolean isAssignableFrom(@NotNull PsiType type) {
        // Assignability is identity of the resolved PsiClass, so two stubs with the same name
        // still differ.
        return type instanceof PsiClassType && ((PsiClassType)type).resolve() == psiClass;
      }
    };
  }
}
