/*
 * Resolves a name written in RBS, possibly qualified with ::, by passing the container FQN, the
 * name text, the allowed target kinds and the element to RbsResolveUtil. The static factory splits
 * a namespace prefix such as A::B:: into one reference per segment; each covers only its own
 * segment's text but carries the whole prefix up to that segment as its name, so the reference on
 * B resolves A::B.
 */
package com.intellij.lang.ruby.rbs.model.psi;

import com.intellij.lang.ruby.rbs.completion.RbsQualifiedNameCompletionTarget;
import com.intellij.lang.ruby.rbs.psi.RbsNamespace;
import com.intellij.lang.ruby.rbs.psi.stub.RbsStubBasedPsiElement;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.model.Symbol;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.usages.impl.rules.UsageType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Reference by a (possibly qualified) name to a class, module, interface, type alias or type
 * variable. The name resolves from the container it is written in, outwards.
 */
public final class RbsQualifiedNameSymbolReference extends RbsPsiSymbolReferenceBase<PsiElement> {
  private final @NotNull Fqn myContainerFqn;
  private final @NlsSafe @NotNull String myQualifiedName;
  /**
   * Kinds of targets the name may resolve to; the same set is handed out for completion.
   */
  private final @NotNull EnumSet<RbsQualifiedNameCompletionTarget> myCompletionTargets;

  public RbsQualifiedNameSymbolReference(@NotNull PsiElement element,
                                         @NotNull TextRange rangeInElement,
                                         @NotNull UsageType usageType,
                                         @NotNull Fqn containerFqn,
                                         @NlsSafe @NotNull String qualifiedName,
                                         @NotNull EnumSet<RbsQualifiedNameCompletionTarget> completionTargets) {
    super(element, rangeInElement, usageType);
    myContainerFqn = containerFqn;
    myQualifiedName = qualifiedName;
    myCompletionTargets = completionTargets;
  }

  public @NotNull EnumSet<RbsQualifiedNameCompletionTarget> getCompletionTargets() {
    // Returns a copy, so callers cannot change the set this reference resolves with.
    return EnumSet.copyOf(myCompletionTargets);
  }

  public @NotNull Fqn getContainerFqn() {
    return myContainerFqn;
  }

  public @NlsSafe @NotNull String getQualifiedName() {
    return myQualifiedName;
  }

  @Override
  protected @NotNull Collection<? extends Symbol> resolveReferenceImpl() {
    return RbsResolveUtil.resolveQualifiedName(myProject, mySearchScope, myContainerFqn, myQualifiedName, myCompletionTargets, myElement);
  }

  /**
   * One reference per name of a namespace: <code>A::B::</code> gives references to <code>A</code>
   * and <code>A::B</code>, resolved from the container of the element.
   */
  public static @NotNull List<RbsQualifiedNameSymbolReference> createReferencesFor(@NotNull RbsStubBasedPsiElement<?> element,
                                                                                   @NotNull RbsNamespace namespace,
                                                                                   @NotNull UsageType usageType,
                                                                                   @NotNull EnumSet<RbsQualifiedNameCompletionTarget> completionTargets) {
    String text = namespace.getText();
    // Start of the namespace inside the element, since reference ranges are relative to the
    // element.
    int namespaceOffset = namespace.getTextRange().getStartOffset() - element.getTextRange().getStartOffset();
    Fqn containerFqn = element.getContainerFqn();

    List<RbsQualifiedNameSymbolReference> references = new ArrayList<>();
    // A leading :: marks an absolute name: scanning starts after it, while the names built below
    // still include it, so ::A:: yields a reference on A named ::A.
    int start = text.startsWith("::") ? 2 : 0;
    int end;
    // The loop needs a non-empty segment before each ::, and a final segment with no :: after it
    // gets no reference. For A::B:: it finds end 1 giving A, then from start 3 finds end 4 giving
    // A::B, then from start 6 finds nothing.
    while ((end = text.indexOf("::", start)) > start) {
      references.add(new RbsQualifiedNameSymbolReference(
        element,
        new TextRange(namespaceOffset + start, namespaceOffset + end),
        usageType,
        containerFqn,
        text.substring(0, end),
        completionTargets
      ));
      start = end + 2;
    }
    // Unmodifiable, so callers cannot add to or drop from the references.
    return Collections.unmodifiableList(references);
  }
}
