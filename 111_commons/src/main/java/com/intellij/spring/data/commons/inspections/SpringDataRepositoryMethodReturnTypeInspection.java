/*
 * Flags Spring Data repository query methods whose declared return type does not match what the
 * method name asks for. checkRepositoryMethod parses the method name with PartTree into a subject.
 * An exists query must accept a boolean. Any other query goes to isAssignableReturnType, which
 * accepts long for delete and count queries, any primitive or boxed type, or the domain type or a
 * projection of it. That type may be bare or wrapped in GeoResults, an Iterable, or one of the
 * listed wrapper types, plus one more Iterable level. Problems are attached to the method's return
 * type element.
 */
package com.intellij.spring.data.commons.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiPrimitiveType;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypeElement;
import com.intellij.psi.PsiTypeParameter;
import com.intellij.psi.util.InheritanceUtil;
import com.intellij.psi.util.PsiTypesUtil;
import com.intellij.psi.util.PsiUtil;
import com.intellij.spring.data.commons.projection.SpringDataProjectionUtil;
import com.intellij.spring.data.commons.util.parser.PartTree;
import com.intellij.spring.data.utils.SpringDataBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpringDataRepositoryMethodReturnTypeInspection extends SpringDataRepositoriesInspection {
  @Override
  protected void checkRepositoryMethod(@NotNull final ProblemsHolder holder, @NotNull final PsiClass repositoryClass,
                                       @NotNull final PsiMethod psiMethod, @NotNull final Module module,
                                       @NotNull final Pair<PsiClass, ? extends PsiType> typePair) {
    final PsiClass domainType = typePair.first;
    // Without a resolved domain type there is nothing to compare the return type with, so the
    // method is skipped.
    if (domainType == null) return;

    final PsiType returnType = psiMethod.getReturnType();
    if (returnType == null) return;

    final PartTree.Subject subject = getSubject(psiMethod, domainType);

    if (subject.isExistsProjection()) {
      // A return type that cannot hold a boolean value, such as String for existsByName, is
      // reported with boolean named as the expected type.
      if (!returnType.isAssignableFrom(PsiType.BOOLEAN)) {
        registerProblem(holder, psiMethod, SpringDataBundle.message("incorrect.method.of.explicit.subject.return.type", PsiType.BOOLEAN.getName()));
      }
    }
    else if (!isAssignableReturnType(domainType, repositoryClass, psiMethod, subject)) {
      registerProblem(holder, psiMethod, SpringDataBundle.message("incorrect.method.return.type", domainType.getName()));
    }
  }
  
  @NotNull
  private static PartTree.Subject getSubject(@NotNull PsiMethod psiMethod, PsiClass domainType) {
    final String name = psiMethod.getName();
    final PartTree partTree = new PartTree(name, domainType);
    return partTree.getSubject();
  }

  private static void registerProblem(@NotNull ProblemsHolder holder, @NotNull PsiMethod psiMethod, String message) {
    final PsiTypeElement identifier = psiMethod.getReturnTypeElement();
    // Without a return type element there is nothing to attach the problem to, so it is dropped
    // silently.
    if (identifier != null) {
      holder.registerProblem(identifier, message);
    }
  }

  public static boolean isAssignableReturnType(@NotNull PsiClass domainClass,
                                               @NotNull PsiClass repositoryClass,
                                               @NotNull PsiMethod psiMethod,
                                               PartTree.Subject subject) {
    final PsiType returnType = psiMethod.getReturnType();
    if (returnType == null) return false;

    // For delete and count queries, a long or any type assignable from long, such as Long or
    // Object, passes at once.
    if ((subject.isDelete() || subject.isCountProjection()) && returnType.isAssignableFrom(PsiType.LONG)) {
      return true;
    }

    // Any primitive or boxed primitive passes whatever the subject, so both int countByAge and
    // Integer findByAge are accepted here.
    if(returnType instanceof PsiPrimitiveType || PsiPrimitiveType.getUnboxedType(returnType) != null) {
      return true;
    }

    final PsiClassType type = PsiTypesUtil.getClassType(domainClass);
    if (isAssignableTypeOrProjectionType(type, returnType, repositoryClass)) return true;
    final PsiType iterableTypeParameter;

    // The unwrapping tries GeoResults first, then an Iterable element type, then the wrapper list,
    // and the first non-null result wins. For Optional<List<User>>, neither of the first two
    // matches, so the wrapper step yields List<User>.
    PsiType genericType = substituteGeoResultsTypeParameter(returnType);
    genericType = genericType != null ? genericType : PsiUtil.extractIterableTypeParameter(returnType, false);
    genericType = genericType != null ? genericType : getSubstitutedTypeParameters(returnType);

    if (genericType != null) {
      if (isAssignableTypeOrProjectionType(type, genericType, repositoryClass)) return true;
      // Only one further Iterable level is unwrapped. List<User> from the example yields User and
      // passes, while Future<Optional<List<User>>> stops at Optional<List<User>> and fails.
      iterableTypeParameter = PsiUtil.extractIterableTypeParameter(genericType, false);
      if (iterableTypeParameter != null && isAssignableTypeOrProjectionType(type, iterableTypeParameter, repositoryClass)) return true;
    }
    return false;
  }

  public static boolean isAssignableTypeOrProjectionType(@NotNull final PsiClassType domainType,
                                                         @NotNull final PsiType methodReturnType,
                                                         @NotNull final PsiClass repositoryClass) {
    // This also passes a supertype of the domain type, such as Object.
    if (methodReturnType.isAssignableFrom(domainType)) return true;

    if (methodReturnType instanceof PsiClassType) {
      final PsiClass projectionClass = ((PsiClassType)methodReturnType).resolve();
      final PsiClass domainClass = domainType.resolve();
      if (projectionClass != null && domainClass != null) {
        // a type parameter may be bound to any projection
        if (projectionClass instanceof PsiTypeParameter) return true;
        // Only interfaces can be projections, and Iterable interfaces are excluded, so List<Foo>
        // is never taken as a projection and is left for the caller to unwrap.
        if (!projectionClass.isInterface()) return false;
        if (InheritanceUtil.isInheritor(projectionClass, "java.lang.Iterable")) return false;
        // An explicitly declared projection type is accepted first, and otherwise the interface is
        // accepted if it has projection methods for the domain class.
        if (SpringDataProjectionUtil.isExplicitProjectionType(projectionClass, domainClass, repositoryClass)) return true;
        if (SpringDataProjectionUtil.hasProjectionMethods(projectionClass, domainClass)) return true;
      }
    }
    return false;
  }

  public static PsiType substituteGeoResultsTypeParameter(final PsiType returnType) {
    // Because GeoResults is checked before Iterable extraction, its type argument is used instead
    // of its Iterable element type.
    return getSubstitutedTypeParameters(returnType, "org.springframework.data.geo.GeoResults");
  }

  @Nullable
  public static PsiType getSubstitutedTypeParameters(@Nullable final PsiType returnType) {
    // Each listed type wraps the query result in its type argument, and the caller checks that
    // argument against the domain type.
    return getSubstitutedTypeParameters(returnType, 
                                        "java.util.Optional",
                                        "java.util.stream.Stream",
                                        "com.google.common.base.Optional",
                                        "com.google.common.util.concurrent.ListenableFuture",
                                        "java.util.concurrent.Future",
                                        "java.util.concurrent.CompletableFuture",
                                        "org.springframework.util.concurrent.ListenableFuture",
                                        "org.springframework.data.geo.GeoResult",
                                        "org.springframework.data.geo.GeoPage",
                                        "rx.Observable",
                                        "rx.Single",
                                        "reactor.core.publisher.Mono",
                                        "reactor.core.publisher.Flux");
  }

  @NonNls
  @NotNull
  @Override
  public String getShortName() {
    // The short name equals the class name.
    return "SpringDataRepositoryMethodReturnTypeInspection";
  }
}
