/*
 * Models an RBS instance variable identified by its declaration type, its owning container symbol
 * and its bare name. It may also carry an original declaration symbol that is not part of that
 * identity. Navigation searches declarations across the whole project, and the presentation joins
 * the variable name with the container's own long description. getTypeSignature checks the
 * project's symbols cache per scope. On a miss it collects variable and attribute declarations
 * from the instance-variable declaration index, keyed by declaration type, container name and
 * variable name, and unions their types. equals and hashCode use the three identity fields, so
 * symbols that differ only in original declaration are equal and share cached results.
 */
package com.intellij.lang.ruby.rbs.model.impl;

import com.intellij.lang.ruby.rbs.RbsBundle;
import com.intellij.lang.ruby.rbs.RbsIcons;
import com.intellij.lang.ruby.rbs.model.RbsContainerSymbol;
import com.intellij.lang.ruby.rbs.model.RbsContainerVariableSymbol;
import com.intellij.lang.ruby.rbs.model.RbsSymbolVisitor;
import com.intellij.lang.ruby.rbs.model.cache.RbsSymbolsCache;
import com.intellij.lang.ruby.rbs.model.navigation.RbsPsiSymbolDeclarationNavigationTarget;
import com.intellij.lang.ruby.rbs.model.psi.RbsPsiSymbolDeclarationSearcher;
import com.intellij.lang.ruby.rbs.psi.RbsAttributeDeclarationElement;
import com.intellij.lang.ruby.rbs.psi.RbsDeclarationType;
import com.intellij.lang.ruby.rbs.psi.RbsVariableDeclarationElement;
import com.intellij.lang.ruby.rbs.psi.data.RbsKeywordTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsUnionTypeSignature;
import com.intellij.lang.ruby.rbs.psi.index.RbsInstanceVariableDeclarationNameIndex;
import com.intellij.lang.ruby.rbs.psi.stub.RbsStubBasedPsiElement;
import com.intellij.model.Pointer;
import com.intellij.model.Symbol;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;

import java.util.Collection;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.model.navigation.NavigatableSymbol;
import org.jetbrains.plugins.ruby.model.navigation.NavigationTarget;
import org.jetbrains.plugins.ruby.model.presentation.PresentableSymbol;
import org.jetbrains.plugins.ruby.model.presentation.SymbolPresentation;
import org.jetbrains.plugins.ruby.ruby.lang.TextUtil;

public final class RbsInstanceVariableSymbol implements RbsContainerVariableSymbol, NavigatableSymbol, PresentableSymbol {

  /**
   * Null when built through the three-argument constructor. It is left out of equals and hashCode
   * but printed by toString.
   */
  private final @Nullable Symbol myOriginalDeclaration;

  private final @NotNull RbsDeclarationType myDeclarationType;
  private final @NotNull RbsContainerSymbol myContainer;
  private final @NlsSafe @NotNull String myName;

  public RbsInstanceVariableSymbol(final @NotNull RbsDeclarationType declarationType, final @NotNull RbsContainerSymbol container,
                                   final @NlsSafe @NotNull String name) {
    // Convenience form with no original declaration attached.
    this(declarationType, container, name, null);
  }

  public RbsInstanceVariableSymbol(final @NotNull RbsDeclarationType declarationType, final @NotNull RbsContainerSymbol container,
                                   final @NlsSafe @NotNull String name, final @Nullable Symbol originalDeclaration) {
    myDeclarationType = declarationType;
    myContainer = container;
    myName = name;
    myOriginalDeclaration = originalDeclaration;
  }

  @Override
  public void accept(final @NotNull RbsSymbolVisitor visitor) {
    visitor.visitInstanceVariableSymbol(this);
  }

  @Override
  public @NotNull Pointer<RbsInstanceVariableSymbol> createPointer() {
    // The hard pointer keeps this instance, and with it the references to the container and
    // original declaration symbols.
    return Pointer.hardPointer(this);
  }

  @Override
  public boolean equals(final @Nullable Object obj) {
    if (this == obj) return true;
    if (obj == null || getClass() != obj.getClass()) return false;

    final RbsInstanceVariableSymbol that = (RbsInstanceVariableSymbol)obj;
    // The declaration type is compared by reference, while the container and name use equals. The
    // original declaration is not compared, so it never splits cache entries.
    return myDeclarationType == that.myDeclarationType &&
           myContainer.equals(that.myContainer) &&
           myName.equals(that.myName);
  }

  @Override
  public @NotNull RbsContainerSymbol getContainerSymbol() {
    return myContainer;
  }

  public @NotNull RbsDeclarationType getDeclarationType() {
    return myDeclarationType;
  }

  @Override
  public @NlsSafe @NotNull String getFullName() {
    // The '@' sigil is added only here, so a variable named count prints as @count.
    return '@' + myName;
  }

  @Override
  public @NlsSafe @NotNull String getName() {
    return myName;
  }

  @Override
  public @NotNull Collection<? extends @NotNull NavigationTarget> getNavigationTargets(final @NotNull Project project) {
    // Navigation ignores any narrower caller scope and always searches the whole project. The
    // targets are sorted by their natural ordering.
    final SearchScope maximalSearchScope = GlobalSearchScope.allScope(project);

    return RbsPsiSymbolDeclarationSearcher
      .getDeclarations(project, maximalSearchScope, this)
      .stream()
      .map(RbsPsiSymbolDeclarationNavigationTarget::new)
      .sorted()
      .toList();
  }

  public @Nullable Symbol getOriginalDeclaration() {
    return myOriginalDeclaration;
  }

  @Override
  public @NotNull SymbolPresentation getPresentation() {
    final String shortDescription = RbsBundle.message("rbs.model.instance.variable.shortDescription", myName);
    // The container's long description is decapitalized because it is inserted mid-sentence into
    // this variable's long description.
    final String containerDescription = TextUtil.decapitalize(myContainer.getPresentation().longDescription());
    final String longDescription = RbsBundle.message("rbs.model.instance.variable.longDescription", myName, containerDescription);

    return new SymbolPresentation(RbsIcons.RBS_INSTANCE_VARIABLE_ICON, myName, shortDescription, longDescription);
  }

  @Override
  public @NotNull RbsTypeSignature getTypeSignature(final @NotNull Project project, final @NotNull SearchScope searchScope) {
    final RbsSymbolsCache cache = RbsSymbolsCache.getInstance(project);
    // The cache is keyed by search scope and this symbol, and null means no signature has been
    // computed yet for that pair.
    final RbsTypeSignature cachedTypeSignature = cache.getTypeSignature(searchScope, this);

    if (cachedTypeSignature != null) {
      return cachedTypeSignature;
    }

    // On a miss the result is computed and registered, so later calls with the same scope and an
    // equal symbol reuse it.
    final RbsTypeSignature typeSignature = getTypeSignatureImpl(project, searchScope);
    cache.registerTypeSignature(searchScope, this, typeSignature);
    return typeSignature;
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares, so equal symbols land in the same bucket.
    return Objects.hash(myDeclarationType, myContainer, myName);
  }

  @Override
  public @NotNull String toString() {
    return "RbsInstanceVariableSymbol{" +
           "myDeclarationType=" + myDeclarationType +
           ", myContainer=" + myContainer +
           ", myName='" + myName + '\'' +
           ", myOriginalDeclaration=" + myOriginalDeclaration +
           '}';
  }

  /**
   * The index lookup is narrowed by declaration type, by the container's qualified name from
   * getContainerFqn, and by the bare variable name. An equally named variable in another container
   * or of another declaration type is therefore not mixed in.
   */
  private @NotNull RbsTypeSignature getTypeSignatureImpl(final @NotNull Project project, final @NotNull SearchScope searchScope) {
    final Collection<RbsStubBasedPsiElement> elements =
      RbsInstanceVariableDeclarationNameIndex.getInstance().getElements(
        project, searchScope,
        myDeclarationType,
        getContainerFqn(),
        myName
      );

    // union of the types of all variable and attribute declarations
    return elements
      .stream()
      .<RbsTypeSignature>mapMulti((element, consumer) -> {
        // mapMulti emits at most one signature per element, and elements that are neither variable
        // nor attribute declarations contribute nothing.
        if (element instanceof RbsVariableDeclarationElement variableDeclaration) {
          consumer.accept(variableDeclaration.getTypeSignature());
        }
        else if (element instanceof RbsAttributeDeclarationElement attributeDeclaration) {
          // The emitted signatures are then folded pairwise, so declarations typed A, B and C
          // become of(of(A, B), C). When nothing matches, the reduce is empty and the result is
          // UNTYPED.
          consumer.accept(attributeDeclaration.getTypeSignature());
        }
      })
      .reduce(RbsUnionTypeSignature::of)
      .orElse(RbsKeywordTypeSignature.UNTYPED);
  }
}
