/*
 * Resolves a method name written in an RBS element to a method symbol and prepares it for rename.
 * Resolution takes the element's container symbol and wraps it in an RbsSingletonSymbol for
 * singleton references. It then looks the name up through RbsResolveUtil in the reference's
 * project and search scope. resolvesTo accepts a target only when its name and declaration type
 * match this reference; it then defers to the base check.
 */
package com.intellij.lang.ruby.rbs.model.psi;

import com.intellij.lang.ruby.rbs.model.RbsContainerSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsAttributeSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsMethodSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsSingletonSymbol;
import com.intellij.lang.ruby.rbs.psi.RbsDeclarationType;
import com.intellij.lang.ruby.rbs.psi.stub.RbsStubBasedPsiElement;
import com.intellij.model.Symbol;
import com.intellij.openapi.util.TextRange;
import com.intellij.refactoring.rename.api.RenameUsage;
import com.intellij.refactoring.rename.api.RenameUsageFileUpdaters;
import com.intellij.usages.impl.rules.UsageType;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.model.usages.PsiUsageFactory;

public final class RbsMethodSymbolReference extends RbsPsiSymbolReferenceBase<RbsStubBasedPsiElement<?>> {

  /**
   * Decides whether lookup runs against the container itself or its RbsSingletonSymbol wrapper;
   * resolvesTo also requires targets to carry the same type.
   */
  private final @NotNull RbsDeclarationType myDeclarationType;

  public RbsMethodSymbolReference(@NotNull RbsStubBasedPsiElement<?> element,
                                  @NotNull TextRange rangeInElement,
                                  @NotNull UsageType usageType,
                                  @NotNull RbsDeclarationType declarationType) {
    super(element, rangeInElement, usageType);
    myDeclarationType = declarationType;
  }

  @Override
  public @NotNull RenameUsage getRenameUsage() {
    // getOnlyItem gives null unless exactly one symbol resolved, so an empty or ambiguous result
    // falls through to the plain usage.
    final Symbol resolved = ContainerUtil.getOnlyItem(this.resolveReference());
    // a writer of an attribute is referenced as "name=", so the "=" suffix is kept on rename
    final boolean isWriterName = resolved instanceof RbsMethodSymbol rbsMethodSymbol &&
                                 rbsMethodSymbol.getOriginalDeclaration() instanceof RbsAttributeSymbol
                                 && this.getName().endsWith("=");
    if (isWriterName) {
      // The updater appends "=" to whatever new name is chosen, e.g. renaming to "size" writes
      // "size=" over the usage range.
      return PsiUsageFactory.renamableUsage(this.getUsage(), RenameUsageFileUpdaters.fileRangeUpdater(x -> x + "="));
    }
    return PsiUsageFactory.renamableUsage(this.getUsage());
  }

  @Override
  public boolean resolvesTo(@NotNull Symbol target) {
    if (target instanceof RbsMethodSymbol targetMethod) {
      // A name or declaration type mismatch rejects the target before the base check, so an
      // instance "foo" never matches a singleton "foo".
      if (!targetMethod.getName().equals(this.getName()) || targetMethod.getDeclarationType() != myDeclarationType) {
        return false;
      }
      return super.resolvesTo(target);
    }
    return false;
  }

  @Override
  protected @NotNull Collection<? extends Symbol> resolveReferenceImpl() {
    final RbsContainerSymbol containerSymbol = getContainerSymbol();
    // A null container yields no symbols; otherwise at most one, since createMaybeSingletonList
    // turns a null lookup result into an empty list.
    return containerSymbol == null
           ? Collections.emptyList()
           : ContainerUtil.createMaybeSingletonList(
             RbsResolveUtil.resolveMethodName(myProject, mySearchScope, containerSymbol, getName()));
  }

  private @Nullable RbsContainerSymbol getContainerSymbol() {
    final RbsContainerSymbol newContainerSymbol = myElement.getContainerSymbol();
    return newContainerSymbol != null && isSingletonReference()
           ? new RbsSingletonSymbol(newContainerSymbol)
           : newContainerSymbol;
  }

  private @NotNull String getName() {
    // The name is the element text covered by the reference range, e.g. a range over "size=" gives
    // "size=", which getRenameUsage tests for the suffix.
    return myRangeInElement.substring(myElement.getText());
  }

  private boolean isSingletonReference() {
    return myDeclarationType == RbsDeclarationType.SINGLETON_DECLARATION;
  }
}
