/*
 * Offers method names at a position inside an RBS alias member. It finds the enclosing alias, then
 * picks the container symbol, or that container's singleton symbol when the alias is a singleton
 * declaration. It walks the ancestor chain from that symbol onward and offers every method child
 * except one whose name equals the alias's getAliasMethodName(). Methods declared in the container
 * itself are shown bold, and nearer owners get higher proximity.
 */
package com.intellij.lang.ruby.rbs.completion;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.PrioritizedLookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.lang.ruby.rbs.model.RbsContainerSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsClassSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsMethodSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsModuleSymbol;
import com.intellij.lang.ruby.rbs.psi.RbsDeclarationType;
import com.intellij.lang.ruby.rbs.psi.impl.RbsAliasMemberImpl;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ProcessingContext;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.util.StreamUtil;

class RbsMethodAliasCompletionProvider extends CompletionProvider<CompletionParameters> {
  /**
   * Stateless, so a single shared instance is used and the constructor is private.
   */
  static final RbsMethodAliasCompletionProvider INSTANCE = new RbsMethodAliasCompletionProvider();

  private RbsMethodAliasCompletionProvider() { }

  @Override
  protected void addCompletions(@NotNull CompletionParameters parameters,
                                @NotNull ProcessingContext context,
                                @NotNull CompletionResultSet result) {
    final PsiElement location = parameters.getPosition();
    final Project project = location.getProject();
    // The provider assumes the caret sits inside an alias member; otherwise this throws
    // NullPointerException.
    final RbsAliasMemberImpl aliasMember = Objects.requireNonNull(PsiTreeUtil.getParentOfType(location, RbsAliasMemberImpl.class));
    final SearchScope searchScope = aliasMember.getResolveScope();
    final RbsContainerSymbol containerSymbol = getContextSymbol(aliasMember);
    // A singleton declaration in a container that is neither a class nor a module gets no
    // suggestions.
    if (containerSymbol == null) return;

    // Collected once so that each method's owner can be located by indexOf.
    final List<RbsContainerSymbol> ancestors = containerSymbol.allAncestors(project, searchScope).collect(Collectors.toList());
    getIncludedMethods(project, searchScope, containerSymbol)
      .forEach(s -> {
        ProgressManager.checkCanceled();
        // Keeps the alias from suggesting its own name.
        if (s.getName().equals(aliasMember.getAliasMethodName())) {
          return;
        }
        LookupElementBuilder element = LookupElementBuilder.create(s.getName())
          .withBoldness(s.getContainerSymbol().equals(containerSymbol))
          .withIcon(s.getPresentation().icon())
          .withTypeText(s.getContainerFqn().join());
        // the more concrete class/module, the more weight it gets
        int proximity = ancestors.size() - ancestors.indexOf(s.getContainerSymbol());
        result.addElement(PrioritizedLookupElement.withExplicitProximity(element, proximity));
      });
  }

  /**
   * Returns null only for a singleton declaration whose container is neither a class nor a module.
   */
  private static @Nullable RbsContainerSymbol getContextSymbol(@NotNull RbsAliasMemberImpl aliasMember) {
    final RbsContainerSymbol containerSymbol = aliasMember.getContainerSymbol();
    if (aliasMember.getDeclarationType() == RbsDeclarationType.SINGLETON_DECLARATION) {
      if (containerSymbol instanceof RbsClassSymbol) return ((RbsClassSymbol)containerSymbol).getSingletonSymbol();
      else if (containerSymbol instanceof RbsModuleSymbol) return ((RbsModuleSymbol)containerSymbol).getSingletonSymbol();
      else return null;
    }
    else {
      return containerSymbol;
    }
  }

  /**
   * Skips any ancestors listed before the symbol itself, so the result is empty if the symbol is
   * absent from its own ancestor stream. Each remaining ancestor's children are then narrowed to
   * RbsMethodSymbol.
   */
  private static @NotNull Stream<RbsMethodSymbol> getIncludedMethods(@NotNull Project project, @NotNull SearchScope searchScope,
                                                                     @NotNull RbsContainerSymbol symbol) {
    return symbol.allAncestors(project, searchScope)
      .dropWhile(ancestor -> !ancestor.equals(symbol))
      .flatMap(ancestor -> ancestor.children(project, searchScope))
      .mapMulti(StreamUtil.select(RbsMethodSymbol.class));
  }
}
