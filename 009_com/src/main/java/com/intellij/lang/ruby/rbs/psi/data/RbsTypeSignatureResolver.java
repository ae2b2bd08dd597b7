package com.intellij.lang.ruby.rbs.psi.data;

import com.intellij.lang.ruby.rbs.model.psi.RbsResolveUtil;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.containers.ContainerUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Replaces each name reference by the fully qualified name of the class, module, interface or type
 * alias it resolves to, looking outward from the namespace the name was written in. Unresolved
 * names and all other signatures stay as they are.
 */
public final class RbsTypeSignatureResolver implements java.util.function.Function<RbsTypeSignature, RbsTypeSignature> {
  private final @NotNull Project myProject;
  private final @NotNull SearchScope mySearchScope;

  public RbsTypeSignatureResolver(@NotNull Project project, @NotNull SearchScope searchScope) {
    myProject = project;
    mySearchScope = searchScope;
  }

  @Override
  public @NotNull RbsTypeSignature apply(@NotNull RbsTypeSignature signature) {
    if (signature instanceof RbsQualifiedNameTypeSignature qualifiedName) {
      return resolve(qualifiedName);
    }
    if (signature instanceof RbsSingletonTypeSignature singleton) {
      RbsQualifiedNameTypeSignature resolved = resolve(singleton.getTypeSignature());
      return resolved == singleton.getTypeSignature() ? singleton : new RbsSingletonTypeSignature(resolved);
    }
    return signature;
  }

  private @NotNull RbsQualifiedNameTypeSignature resolve(@NotNull RbsQualifiedNameTypeSignature signature) {
    Fqn fqn = signature.getFqn();
    if (fqn == Fqn.INVALID) {
      return signature;
    }
    // The last component is the name as written; the components before it are its namespace.
    var symbol = ContainerUtil.getFirstItem(
      RbsResolveUtil.resolveTypeNameInNesting(myProject, mySearchScope, fqn.getParent(), fqn.getName()));
    if (symbol == null || symbol.getFqn().equals(fqn)) {
      return signature;
    }
    return new RbsQualifiedNameTypeSignature(symbol.getFqn(), signature.getTypeArgumentSignatures(), signature.isNilable());
  }
}
