/*
 * Models one RBS attribute declaration (reader, writer or accessor) inside a container and expands
 * it into the method and instance-variable symbols it implies. `getDynamicSymbols` derives those
 * symbols from the attribute type and the override flag. Each derived symbol gets this symbol as
 * its source. `getPresentation` chooses an icon and localized texts by attribute type and
 * visibility. `getTypeSignature` checks the project's `RbsSymbolsCache` first; on a miss it unions
 * the signatures of all matching indexed declarations and stores the result. Equality and hashing
 * use the attribute type, declaration type, container and name only.
 */
package com.intellij.lang.ruby.rbs.model.impl;

import com.intellij.lang.ruby.rbs.RbsBundle;
import com.intellij.lang.ruby.rbs.RbsIcons;
import com.intellij.lang.ruby.rbs.model.RbsContainerSymbol;
import com.intellij.lang.ruby.rbs.model.RbsSymbol;
import com.intellij.lang.ruby.rbs.model.RbsSymbolVisitor;
import com.intellij.lang.ruby.rbs.model.RbsSyntacticSugarSymbol;
import com.intellij.lang.ruby.rbs.model.cache.RbsSymbolsCache;
import com.intellij.lang.ruby.rbs.model.navigation.RbsPsiSymbolDeclarationNavigationTarget;
import com.intellij.lang.ruby.rbs.model.psi.RbsPsiSymbolDeclarationSearcher;
import com.intellij.lang.ruby.rbs.psi.RbsAttributeType;
import com.intellij.lang.ruby.rbs.psi.RbsDeclarationType;
import com.intellij.lang.ruby.rbs.psi.RbsVisibility;
import com.intellij.lang.ruby.rbs.psi.data.RbsKeywordTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsUnionTypeSignature;
import com.intellij.lang.ruby.rbs.psi.index.RbsAttributeDeclarationNameIndex;
import com.intellij.lang.ruby.rbs.psi.mixin.RbsAttributeDeclarationMixin;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.model.Pointer;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.model.navigation.NavigatableSymbol;
import org.jetbrains.plugins.ruby.model.navigation.NavigationTarget;
import org.jetbrains.plugins.ruby.model.presentation.PresentableSymbol;
import org.jetbrains.plugins.ruby.model.presentation.SymbolPresentation;
import org.jetbrains.plugins.ruby.ruby.lang.TextUtil;

/**
 * Immutable value object; all six fields are set once in the constructor and never change.
 */
public final class RbsAttributeSymbol implements RbsSyntacticSugarSymbol, NavigatableSymbol, PresentableSymbol {
  private final @NotNull RbsVisibility myVisibility;
  private final @NotNull RbsAttributeType myAttributeType;
  private final @NotNull RbsDeclarationType myDeclarationType;
  private final @NotNull RbsContainerSymbol myContainer;
  private final @NlsSafe @NotNull String myName;
  /**
   * When true, `getDynamicSymbols` emits no instance-variable symbol for this attribute.
   */
  private final boolean myOverridesAttributeVariable;

  public RbsAttributeSymbol(@NotNull RbsVisibility visibility,
                            @NotNull RbsAttributeType attributeType,
                            @NotNull RbsDeclarationType declarationType,
                            @NotNull RbsContainerSymbol container,
                            @NlsSafe @NotNull String name,
                            boolean overridesAttributeVariable) {
    myVisibility = visibility;
    myAttributeType = attributeType;
    myDeclarationType = declarationType;
    myContainer = container;
    myName = name;
    myOverridesAttributeVariable = overridesAttributeVariable;
  }

  @Override
  public void accept(@NotNull RbsSymbolVisitor visitor) {
    visitor.visitAttributeSymbol(this);
  }

  @Override
  public @NotNull Pointer<RbsAttributeSymbol> createPointer() {
    // A hard pointer dereferences to this same instance rather than re-resolving it later.
    return Pointer.hardPointer(this);
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    RbsAttributeSymbol that = (RbsAttributeSymbol)o;
    // Visibility and the override flag are left out, so two symbols that differ only in those
    // compare equal; `hashCode` uses the same four fields to stay consistent.
    return myAttributeType.equals(that.myAttributeType)
           && myDeclarationType == that.myDeclarationType
           && myContainer.equals(that.myContainer)
           && myName.equals(that.myName);
  }

  public @NotNull RbsAttributeType getAttributeType() {
    return myAttributeType;
  }

  public @NotNull Fqn getContainerFqn() {
    return myContainer.getFqn();
  }

  public @NotNull RbsContainerSymbol getContainerSymbol() {
    return myContainer;
  }

  public @NotNull RbsDeclarationType getDeclarationType() {
    return myDeclarationType;
  }

  @Override
  public @NotNull List<? extends RbsSymbol> getDynamicSymbols(@NotNull Project project, @NotNull SearchScope searchScope) {
    List<RbsSymbol> result = new ArrayList<>();
    // Only a writer skips the reader method, so both readers and accessors get a getter named
    // exactly `myName`.
    if (myAttributeType != RbsAttributeType.ATTRIBUTE_WRITER) { // Generates a reader or an accessor.
      result.add(new RbsMethodSymbol(myVisibility, myDeclarationType, myContainer, myName, this));
    }
    // For name `foo`, an accessor yields methods `foo` and `foo=`, a reader yields only `foo`, and
    // a writer yields only `foo=`.
    if (myAttributeType != RbsAttributeType.ATTRIBUTE_READER) { // Generates a writer or an accessor.
      result.add(new RbsMethodSymbol(myVisibility, myDeclarationType, myContainer, myName + "=", this));
    }
    // The instance variable shares the attribute's name and declaration type. It is added after
    // the methods, so the list order is reader, writer, then variable.
    if (!isOverridesAttributeVariable()) {
      result.add(new RbsInstanceVariableSymbol(myDeclarationType, myContainer, myName, this));
    }
    // Callers get a read-only view and cannot add to or remove from the derived symbols.
    return Collections.unmodifiableList(result);
  }

  public @NlsSafe @NotNull String getName() {
    return myName;
  }

  @Override
  public @NotNull Collection<? extends NavigationTarget> getNavigationTargets(@NotNull Project project) {
    // Navigation always searches the whole project scope, independent of any scope used elsewhere
    // for this symbol. The declarations found are wrapped as targets and sorted by the targets'
    // own ordering.
    SearchScope searchScope = GlobalSearchScope.allScope(project);
    return RbsPsiSymbolDeclarationSearcher.getDeclarations(project, searchScope, this).stream()
      .map(RbsPsiSymbolDeclarationNavigationTarget::new)
      .sorted()
      .toList();
  }

  @Override
  public @NotNull SymbolPresentation getPresentation() {
    Icon icon;
    String shortDescription;
    String longDescription;
    // The container's long description is lower-cased at the start so it can be embedded
    // mid-sentence in this attribute's long description.
    String containerDescription = TextUtil.decapitalize(myContainer.getPresentation().longDescription());
    switch (myAttributeType) {
      case ATTRIBUTE_ACCESSOR -> {
        // Only `PUBLIC_VISIBILITY` selects the public icon; every other visibility value falls to
        // the private icon, and the same rule holds for the reader and writer cases.
        icon = myVisibility == RbsVisibility.PUBLIC_VISIBILITY
           ? RbsIcons.RBS_PUBLIC_ATTRIBUTE_ACCESSOR_ICON
           : RbsIcons.RBS_PRIVATE_ATTRIBUTE_ACCESSOR_ICON;
        shortDescription = RbsBundle.message("rbs.model.attribute.accessor.shortDescription", myName);
        longDescription = RbsBundle.message("rbs.model.attribute.accessor.longDescription", myName, containerDescription);
      }
      case ATTRIBUTE_READER -> {
        icon = myVisibility == RbsVisibility.PUBLIC_VISIBILITY
           ? RbsIcons.RBS_PUBLIC_ATTRIBUTE_READER_ICON
           : RbsIcons.RBS_PRIVATE_ATTRIBUTE_READER_ICON;
        shortDescription = RbsBundle.message("rbs.model.attribute.reader.shortDescription", myName);
        longDescription = RbsBundle.message("rbs.model.attribute.reader.longDescription", myName, containerDescription);
      }
      case ATTRIBUTE_WRITER -> {
        icon = myVisibility == RbsVisibility.PUBLIC_VISIBILITY
           ? RbsIcons.RBS_PUBLIC_ATTRIBUTE_WRITER_ICON
           : RbsIcons.RBS_PRIVATE_ATTRIBUTE_WRITER_ICON;
        shortDescription = RbsBundle.message("rbs.model.attribute.writer.shortDescription", myName);
        longDescription = RbsBundle.message("rbs.model.attribute.writer.longDescription", myName, containerDescription);
      }
      default -> {
        // Any attribute type other than the three handled constants fails here instead of
        // producing a presentation with unset texts.
        throw new UnsupportedOperationException("Unknown type: " + myAttributeType);
      }
    }
    if (myVisibility == RbsVisibility.PUBLIC_VISIBILITY) {
      return new SymbolPresentation(icon, myName, shortDescription, longDescription);
    }
    else {
      // For non-public attributes, the localized private prefix plus a space is put before both
      // descriptions. The original first letter is lowered so the prefixed text reads as one
      // phrase, while the presentable name stays `myName` unchanged.
      String prefix = RbsBundle.message("rbs.model.descriptions.private.prefix") + " ";
      return new SymbolPresentation(icon, myName, prefix + TextUtil.decapitalize(shortDescription),
                                    prefix + TextUtil.decapitalize(longDescription));
    }
  }

  /**
   * The annotation marks this as background-thread work, but `generateAssertion = false` means no
   * runtime check is inserted, so callers must ensure it themselves.
   */
  @RequiresBackgroundThread(generateAssertion = false)
  public @NotNull RbsTypeSignature getTypeSignature(@NotNull Project project, @NotNull SearchScope searchScope) {
    RbsSymbolsCache rbsSymbolsCache = RbsSymbolsCache.getInstance(project);
    // The cache is consulted per search scope and symbol, so the same symbol can hold different
    // signatures for different scopes.
    RbsTypeSignature typeSignature = rbsSymbolsCache.getTypeSignature(searchScope, this);
    if (typeSignature != null) {
      return typeSignature;
    }
    typeSignature = getTypeSignatureImpl(project, searchScope);
    // Only a freshly computed signature is registered. Because the computation always returns a
    // non-null value (at worst `UNTYPED`), a later call with the same scope finds it in the cache.
    rbsSymbolsCache.registerTypeSignature(searchScope, this, typeSignature);
    return typeSignature;
  }

  public @NotNull RbsVisibility getVisibility() {
    return myVisibility;
  }

  @Override
  public int hashCode() {
    return Objects.hash(myAttributeType, myDeclarationType, myContainer, myName);
  }

  public boolean isOverridesAttributeVariable() {
    return myOverridesAttributeVariable;
  }

  @Override
  public @NotNull String toString() {
    // Unlike `equals`, the text lists all six fields, so two equal symbols can print differently.
    return String.format("RbsAttributeSymbol{myVisibility=%s, myAttributeType=%s, myDeclarationType=%s, myContainer=%s, myName='%s', " +
                         "myOverridesAttributeVariable=%s}",
                         myVisibility, myAttributeType, myDeclarationType, myContainer, myName, myOverridesAttributeVariable);
  }

  private @NotNull RbsTypeSignature getTypeSignatureImpl(@NotNull Project project, @NotNull SearchScope searchScope) {
    // Candidate declarations are looked up by declaration type, container FQN and attribute name,
    // so same-named attributes in other containers or of another declaration kind are not
    // included.
    Collection<RbsAttributeDeclarationMixin> declarations = RbsAttributeDeclarationNameIndex.getInstance()
      .getElements(project, searchScope, myDeclarationType, getContainerFqn(), myName);
    // Declarations whose signature is null are dropped rather than failing the lookup.
    List<@NotNull RbsTypeSignature> typeSignatures = ContainerUtil.mapNotNull(declarations, RbsAttributeDeclarationMixin::getTypeSignature);
    // Signatures from every matching declaration are merged into one union. When the union factory
    // yields nothing, `UNTYPED` is returned, so the result is never null.
    return RbsUnionTypeSignature.of(typeSignatures).orElse(RbsKeywordTypeSignature.UNTYPED);
  }
}
