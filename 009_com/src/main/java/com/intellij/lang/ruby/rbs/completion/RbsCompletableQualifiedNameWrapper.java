/*
 * Builds completion variants for an RBS qualified-name reference. The constructor captures the
 * reference's element, container name, typed prefix, usage type and allowed targets, and
 * addCompletionVariants installs a prefix matcher before searching. Symbols of each allowed kind
 * are streamed from scopes that depend on where the origin file lives and whether a prefix was
 * typed, and each scope gets its own rank. Candidates pass self-reference and prefix filters
 * before they become lookup elements, and type variables of enclosing declarations are appended
 * last.
 */
package com.intellij.lang.ruby.rbs.completion;

import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.lang.ruby.rbs.model.RbsQualifiedNameSymbol;
import com.intellij.lang.ruby.rbs.model.RbsTypeVariableSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsClassSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsInterfaceSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsModuleSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsTypeAliasSymbol;
import com.intellij.lang.ruby.rbs.model.psi.RbsQualifiedNameSymbolReference;
import com.intellij.lang.ruby.rbs.model.usages.RbsUsageTypes;
import com.intellij.lang.ruby.rbs.psi.RbsContainerDeclarationElement;
import com.intellij.lang.ruby.rbs.psi.RbsExtendMember;
import com.intellij.lang.ruby.rbs.psi.RbsMethodTypeElement;
import com.intellij.lang.ruby.rbs.psi.RbsModuleDeclarationElement;
import com.intellij.lang.ruby.rbs.psi.RbsQualifiedNameDeclaration;
import com.intellij.lang.ruby.rbs.psi.RbsSuperClassElement;
import com.intellij.lang.ruby.rbs.psi.RbsTypeDeclarationElement;
import com.intellij.lang.ruby.rbs.psi.impl.RbsTypeDeclImpl;
import com.intellij.lang.ruby.rbs.psi.navigators.RbsClassDeclarationNavigator;
import com.intellij.lang.ruby.rbs.ruby.project.RbsRubysigsLibraryUtil;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScopeUtil;
import com.intellij.psi.search.GlobalSearchScopes;
import com.intellij.psi.search.ProjectScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.usages.impl.rules.UsageType;
import com.intellij.util.ObjectUtils;
import com.intellij.util.concurrency.annotations.RequiresReadLock;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wraps {@link RbsQualifiedNameSymbolReference} and supplies code completion for it
 */
final class RbsCompletableQualifiedNameWrapper {
  /**
   * Used only to warn when no core library directory can be found outside unit tests.
   */
  private static final @NotNull Logger LOG = Logger.getInstance(RbsCompletableQualifiedNameWrapper.class);

  private final @NotNull PsiElement myElement;
  /**
   * Handed to the prefix matcher, and also serves as the self name in self-type and
   * include/extend/prepend clauses.
   */
  private final @NotNull Fqn myContainerFqn;
  private final @NotNull String myCompletionPrefix;
  /**
   * Compared by identity in isRecursiveSuggestion, so a null or unlisted usage type never excludes
   * a candidate.
   */
  private final @Nullable UsageType myUsageType;
  /**
   * When empty, nothing at all is offered, not even type variables, because the search returns
   * before they are added.
   */
  private final @NotNull EnumSet<RbsQualifiedNameCompletionTarget> myCompletionTargets;

  RbsCompletableQualifiedNameWrapper(@NotNull RbsQualifiedNameSymbolReference symbolReference) {
    myElement = symbolReference.getElement();
    myContainerFqn = symbolReference.getContainerFqn();
    // we look up for placeholder as the actual text could be modified with IdeaRulezzz thing after resolve
    myCompletionPrefix = StringUtil.substringBeforeLast(symbolReference.getQualifiedName(), "IntellijIdeaRulezzz");
    myCompletionTargets = symbolReference.getCompletionTargets();
    myUsageType = symbolReference.getUsage().getUsageType();
  }

  /**
   * Every element added below goes through this matcher, which is built from the typed prefix
   * together with the container name.
   */
  void addCompletionVariants(@NotNull CompletionResultSet result) {
    CompletionResultSet finalResult = result.withPrefixMatcher(new RbsQualifiedNamePrefixMatcher(myCompletionPrefix, myContainerFqn));
    addCompletionVariantsImpl(finalResult);
  }

  @RequiresReadLock
  private void addCompletionVariantsImpl(@NotNull CompletionResultSet result) {
    // Symbol streams and PSI walks need a read action, so this fails fast when the method is
    // called without one.
    ApplicationManager.getApplication().assertReadAccessAllowed();

    /* Let's define:
     * core library scope: rbs directory content
     * libraries scope: core library + installed stdlib gems
     * current file scope: file scope where the completion originates
     * project sources scope: some file of the main project except the current one */

    if (myCompletionTargets.isEmpty()) return;

    final Project project = myElement.getProject();
    final SearchScope resolveScope = myElement.getResolveScope();
    final GlobalSearchScope librariesScope = ProjectScope.getLibrariesScope(project);
    final VirtualFile originVirtualFile = PsiUtilCore.getVirtualFile(myElement);
    if (originVirtualFile != null && librariesScope.accept(originVirtualFile)) {
      // the origin file belongs to libraries, so providing only core suggestions
      // e.g. to lib/gems/stdlib/3.0.0/ipaddr.rbs directory
      processQualifiedNameSymbols(resolveScope, RbsCompletionScope.CORE, result);
    }
    else {
      // This is EMPTY_SCOPE when the element has no module or the core root is not found, so the
      // intersections below then match nothing.
      final SearchScope coreLibraryScope = getCoreLibraryScope();
      // check if the resolve scope might suggest symbols from 'rbs' folder
      if (SearchScope.isEmptyScope(coreLibraryScope) && !ApplicationManager.getApplication().isUnitTestMode()) {
        LOG.warn("Can't find 'rbs/core' directory");
      }
      // Core symbols are searched even with an empty prefix, but processCompletionCandidate then
      // keeps only their top-level names.
      processQualifiedNameSymbols(resolveScope.intersectWith(coreLibraryScope), RbsCompletionScope.CORE, result);
      if (!myCompletionPrefix.isEmpty()) { // specified at least some symbol prefix
        // Any file in the resolve scope that is not a library file is ranked LOCAL.
        processQualifiedNameSymbols(resolveScope.intersectWith(GlobalSearchScope.notScope(librariesScope)), RbsCompletionScope.LOCAL, result);
        // Libraries minus the core directory are ranked OTHER, so core symbols already added as
        // CORE are not searched a second time.
        processQualifiedNameSymbols(resolveScope.intersectWith(librariesScope).intersectWith(
          GlobalSearchScope.notScope(GlobalSearchScopeUtil.toGlobalSearchScope(coreLibraryScope, project)))
          , RbsCompletionScope.OTHER, result);
        
      }
      else {
        // the bad case: no prefix - too many completion variants
        // so only the current file is searched, and completion restarts once a prefix is typed and nothing matches
        result.restartCompletionWhenNothingMatches();

        // Only the origin file is searched, and it is ranked LOCAL, which is the one rank that
        // keeps nested names when the prefix is empty.
        processQualifiedNameSymbols(resolveScope.intersectWith(GlobalSearchScope.fileScope(project, originVirtualFile))
          , RbsCompletionScope.LOCAL, result);
      }
    }

    // Type variables are added on every path that got past the empty-targets check, after all
    // symbols.
    addTypeVariableLookupElements(result);
  }

  /**
   * Streams each allowed symbol kind in a fixed order (class, module, interface, type alias) and
   * passes every symbol to processCompletionCandidate with the same rank.
   */
  private void processQualifiedNameSymbols(@NotNull SearchScope scope,
                                           @NotNull RbsCompletionScope scopeRank,
                                           @NotNull CompletionResultSet result) {
    final Project project = myElement.getProject();
    if (myCompletionTargets.contains(RbsQualifiedNameCompletionTarget.CLASS)) {
      RbsClassSymbol.stream(project, scope).forEach(s -> processCompletionCandidate(s, scopeRank, result));
    }
    if (myCompletionTargets.contains(RbsQualifiedNameCompletionTarget.MODULE)) {
      RbsModuleSymbol.stream(project, scope).forEach(s -> processCompletionCandidate(s, scopeRank, result));
    }
    if (myCompletionTargets.contains(RbsQualifiedNameCompletionTarget.INTERFACE)) {
      RbsInterfaceSymbol.stream(project, scope).forEach(s -> processCompletionCandidate(s, scopeRank, result));
    }
    if (myCompletionTargets.contains(RbsQualifiedNameCompletionTarget.TYPE_ALIAS)) {
      RbsTypeAliasSymbol.stream(project, scope).forEach(s -> processCompletionCandidate(s, scopeRank, result));
    }
  }

  private void processCompletionCandidate(@NotNull RbsQualifiedNameSymbol symbol,
                                          @NotNull RbsCompletionScope scopeRank,
                                          @NotNull CompletionResultSet result) {
    // Symbol streams can be long, so cancellation is checked for every candidate.
    ProgressManager.checkCanceled();
    final Fqn fqn = symbol.getFqn();
    // Counts the segments of the joined name split on "::". The filters below treat a count of 1
    // as a top-level name.
    final int numberOfComponents = fqn.join(true).split("::").length;
    // With an empty prefix, nested names are kept only from the LOCAL search of the current file;
    // core names must be top-level.
    if (myCompletionPrefix.isEmpty() && numberOfComponents > 1 && scopeRank != RbsCompletionScope.LOCAL) return;
    if (isRecursiveSuggestion(fqn)) return;
    if (isIrrelevantForCurrentPrefix(numberOfComponents)) return;

    result.addElement(RbsQualifiedNameLookupElement.create(symbol, scopeRank, numberOfComponents));
  }

  /**
   * Stops a declaration from being offered inside its own header. The superclass clause excludes
   * the class being declared, and the self-type clause excludes the container. A type signature
   * excludes the enclosing type declaration. Include/extend/prepend excludes the container, except
   * for an extend inside a module.
   */
  private boolean isRecursiveSuggestion(@NotNull Fqn fqn) {
    if (myUsageType == RbsUsageTypes.USAGE_TYPE_SUPERCLASS_CLAUSE) return fqn.isEquivalentTo(getParentClassDeclarationFqn());
    if (myUsageType == RbsUsageTypes.USAGE_TYPE_SELF_TYPE_CLAUSE) return fqn.isEquivalentTo(myContainerFqn);
    if (myUsageType == RbsUsageTypes.USAGE_TYPE_TYPE_SIGNATURE) return fqn.isEquivalentTo(getParentTypeDeclarationFqn());
    if (myUsageType == RbsUsageTypes.USAGE_TYPE_EXTEND_INCLUDE_PREPEND_CALL) {
      return !isExtendInsideModule() && fqn.isEquivalentTo(myContainerFqn);
    }
    return false;
  }

  /**
   * Uses the nearest enclosing RbsTypeDeclImpl and falls back to Fqn.INVALID when there is none,
   * so a non-null value always reaches isEquivalentTo.
   */
  private @NotNull Fqn getParentTypeDeclarationFqn() {
    return ObjectUtils.chooseNotNull(ObjectUtils.doIfNotNull(PsiTreeUtil.getParentOfType(myElement, RbsTypeDeclImpl.class),
                                                             declaration -> ((RbsQualifiedNameDeclaration)declaration).getFqn()), Fqn.INVALID);
  }

  /**
   * Resolves only when the element itself is a superclass clause, navigating to the class that
   * owns it. Otherwise it yields Fqn.INVALID.
   */
  private @NotNull Fqn getParentClassDeclarationFqn() {
    return Optional.ofNullable(ObjectUtils.tryCast(myElement, RbsSuperClassElement.class))
      .map(RbsClassDeclarationNavigator::getBySuperclass)
      .map(RbsQualifiedNameDeclaration::getFqn).orElse(Fqn.INVALID);
  }

  /**
   * Looks at the nearest container declaration only, so an extend in a class nested inside a
   * module yields false.
   */
  private boolean isExtendInsideModule() {
    return myElement instanceof RbsExtendMember &&
           PsiTreeUtil.getParentOfType(myElement, RbsContainerDeclarationElement.class) instanceof RbsModuleDeclarationElement;
  }

  private boolean isIrrelevantForCurrentPrefix(int numberOfComponents) {
    // after a bare '::' prefix only top-level names are suggested
    return myCompletionPrefix.equals("::") && numberOfComponents != 1;
  }

  /**
   * Collects type variables from the nearest enclosing container, method type and type
   * declaration, each only when its target is enabled. A missing enclosing element contributes
   * nothing.
   */
  private void addTypeVariableLookupElements(@NotNull CompletionResultSet result) {
    Stream<RbsTypeVariableSymbol> variables = Stream.empty();
    if (myCompletionTargets.contains(RbsQualifiedNameCompletionTarget.CONTAINER_TYPE_VARIABLE)) {
      variables = Stream.concat(variables, findSymbols(RbsContainerDeclarationElement.class, RbsContainerDeclarationElement::getTypeVariableSymbols));
    }
    if (myCompletionTargets.contains(RbsQualifiedNameCompletionTarget.METHOD_TYPE_VARIABLE)) {
      variables = Stream.concat(variables, findSymbols(RbsMethodTypeElement.class, RbsMethodTypeElement::getTypeVariableSymbols));
    }
    if (myCompletionTargets.contains(RbsQualifiedNameCompletionTarget.TYPE_ALIAS_TYPE_VARIABLE)) {
      variables = Stream.concat(variables, findSymbols(RbsTypeDeclarationElement.class, RbsTypeDeclarationElement::getTypeVariableSymbols));
    }
    variables.map(RbsWeighedLookupElement::fromTypeVariable).forEach(result::addElement);
  }

  /**
   * The directory scope is recursive, so it covers every file beneath the core root.
   */
  private @NotNull SearchScope getCoreLibraryScope() {
    final Project project = myElement.getProject();
    final Module originModule = ModuleUtilCore.findModuleForPsiElement(myElement); // null when outside of the project
    final VirtualFile coreDirectory = originModule != null ? RbsRubysigsLibraryUtil.getRbsCoreLibraryRoot(project, originModule) : null;
    return coreDirectory != null ? GlobalSearchScopes.directoryScope(project, coreDirectory, true) : GlobalSearchScope.EMPTY_SCOPE;
  }

  /**
   * Finds the nearest ancestor of the given class and maps it to its type variables, or yields an
   * empty stream when there is no such ancestor.
   */
  private @NotNull <E extends PsiElement, S extends RbsTypeVariableSymbol> Stream<S> findSymbols(
    @NotNull Class<E> parentClass,
    @NotNull Function<E, List<S>> toSymbols) {
    final E parent = PsiTreeUtil.getParentOfType(myElement, parentClass);
    return parent == null ? Stream.empty() : toSymbols.apply(parent).stream();
  }
}
