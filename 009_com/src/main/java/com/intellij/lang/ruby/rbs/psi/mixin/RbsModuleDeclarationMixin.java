/*
 * Implements the PSI element for an RBS module declaration, exposing its qualified name, self-type
 * constraints, type parameters, symbol declarations and namespace references. Each of getFqn,
 * getModuleSelfTypes and getTypeParameters first asks for the green stub and returns its stored
 * value, so indexed data is used without parsing. Only when no stub is loaded do they walk the AST
 * children. Symbol declarations are wrapped in a nested class that carries the element plus its
 * already computed Fqn, and that wrapper supplies rename handling and pointer recreation.
 */
package com.intellij.lang.ruby.rbs.psi.mixin;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ruby.rbs.completion.RbsQualifiedNameCompletionTarget;
import com.intellij.lang.ruby.rbs.model.impl.RbsModuleSymbol;
import com.intellij.lang.ruby.rbs.model.psi.RbsPrimaryDeclarationFileUpdater;
import com.intellij.lang.ruby.rbs.model.psi.RbsPsiSymbolDeclaration;
import com.intellij.lang.ruby.rbs.model.psi.RbsQualifiedNameSymbolReference;
import com.intellij.lang.ruby.rbs.model.usages.RbsUsageTypes;
import com.intellij.lang.ruby.rbs.psi.RbsClassName;
import com.intellij.lang.ruby.rbs.psi.RbsClassNameElement;
import com.intellij.lang.ruby.rbs.psi.RbsContainerDeclarationElement;
import com.intellij.lang.ruby.rbs.psi.RbsModuleDecl;
import com.intellij.lang.ruby.rbs.psi.RbsPsiFile;
import com.intellij.lang.ruby.rbs.psi.RbsTypeElement;
import com.intellij.lang.ruby.rbs.psi.RbsTypeParameter;
import com.intellij.lang.ruby.rbs.psi.RbsVariance;
import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignature;
import com.intellij.lang.ruby.rbs.psi.stub.RbsModuleDeclarationStub;
import com.intellij.lang.ruby.rbs.psi.stub.RbsStubBasedPsiElement;
import com.intellij.lang.ruby.rbs.psi.tree.RbsElementTypesGenerated;
import com.intellij.lang.ruby.rbs.psi.tree.RbsStubElementType;
import com.intellij.lang.ruby.rbs.psi.tree.RbsTokenSets;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.model.Pointer;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.rename.api.RenameUsage;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.model.usages.PsiUsageFactory;
import org.jetbrains.plugins.ruby.utils.NamingConventions;

public abstract class RbsModuleDeclarationMixin extends RbsStubBasedPsiElement<RbsModuleDeclarationStub> implements RbsModuleDecl {

  /**
   * Used when the element is built from a stub, so the stub-first branches below can answer
   * without an AST.
   */
  protected RbsModuleDeclarationMixin(@NotNull final RbsModuleDeclarationStub stub, @NotNull final RbsStubElementType<RbsModuleDeclarationStub, ?> nodeType) {
    super(stub, nodeType);
  }

  /**
   * Used when the element is built from a parsed AST node; getGreenStub may then return null and
   * the tree-walking branches run.
   */
  protected RbsModuleDeclarationMixin(@NotNull final ASTNode node) {
    super(node);
  }

  @Override
  public @NotNull Fqn getFqn() {
    final RbsModuleDeclarationStub stub = (RbsModuleDeclarationStub)getGreenStub();
    if (stub != null) {
      return stub.getFqn();
    }
    // The nearest enclosing container supplies the prefix, so module B nested in module A yields
    // concat(A's Fqn, "B").
    final RbsContainerDeclarationElement parent = PsiTreeUtil.getParentOfType(this, RbsContainerDeclarationElement.class);
    final var className = getClassName();
    final String name = ObjectUtils.doIfNotNull(className, classNameElement -> classNameElement.getStrippedText());
    // A top-level module, or one whose class name is missing, skips concatenation and builds the
    // Fqn from the name alone, which may be null.
    if (parent == null || name == null) return Fqn.of(name);
    return Fqn.concat(parent.getFqn(), name);
  }

  @Override
  public @NotNull Map<String, List<RbsTypeSignature>> getModuleSelfTypes() {
    final RbsModuleDeclarationStub stub = (RbsModuleDeclarationStub)getGreenStub();
    if (stub != null) {
      return stub.getModuleSelfTypes();
    }

    // LinkedHashMap keeps the self types in source order.
    final Map<String, List<RbsTypeSignature>> moduleSelfTypes = new LinkedHashMap<>();
    for (final var moduleSelfType : getModuleSelfTypeList()) {
      final String moduleSelfTypeName = moduleSelfType.getQualifiedName().getStrippedText();
      final List<@Nullable RbsTypeSignature> typeSignatures = ContainerUtil.map(
        moduleSelfType.getTypeListElements(),
        RbsTypeElement::getTypeSignature
      );
      // With putIfAbsent, when the same self-type name appears twice, only the first occurrence's
      // type arguments are kept.
      moduleSelfTypes.putIfAbsent(moduleSelfTypeName, typeSignatures);
    }
    return Collections.unmodifiableMap(moduleSelfTypes);
  }

  @Override
  public @NotNull List<@Nullable PsiElement> getModuleTypeParamIdentifiers() {
    // Yields one entry per module type parameter, in the same order, with null where a parameter
    // has no RBS_TUIDENT token.
    return ContainerUtil.map(
      getModuleTypeParamList(),
      moduleTypeParam -> ObjectUtils.doIfNotNull(
        moduleTypeParam.getNode().findChildByType(RbsElementTypesGenerated.RBS_TUIDENT),
        ASTNode::getPsi
      )
    );
  }

  @Override
  public @Nullable PsiElement getNameIdentifier() {
    return ObjectUtils.doIfNotNull(getClassName(), RbsClassNameElement::getNameIdentifier);
  }

  @Override
  public @Nullable RbsPsiSymbolDeclaration<RbsModuleSymbol> getSymbolDeclaration() {
    final Fqn fqn = getFqn();
    // An invalid name produces no module declaration, which also leaves getSymbolDeclarations with
    // only type-variable entries.
    if (fqn == Fqn.INVALID) return null;
    return new MyPsiSymbolDeclaration(this, fqn);
  }

  @Override
  public @NotNull List<RbsPsiSymbolDeclaration<?>> getSymbolDeclarations() {
    // The module's own declaration, when present, comes before the type-variable declarations.
    return ContainerUtil.concat(
      ContainerUtil.createMaybeSingletonList(getSymbolDeclaration()),
      getTypeVariableSymbolDeclarations()
    );
  }

  @Override
  public @NotNull List<RbsQualifiedNameSymbolReference> getSymbolReferences() {
    final var className = getClassName();
    if (className == null) return Collections.emptyList();
    // Only the namespace part of a qualified name gets references; a bare name such as `M` has
    // none and yields an empty list.
    final var namespace = ((RbsClassName)className).getNamespace();
    if (namespace == null) return Collections.emptyList();
    return RbsQualifiedNameSymbolReference
      .createReferencesFor(
        this,
        namespace,
        RbsUsageTypes.USAGE_TYPE_NESTED_CONSTANT_ACCESS,
        EnumSet.noneOf(RbsQualifiedNameCompletionTarget.class)
      );
  }

  @Override
  public @NotNull List<@Nullable RbsTypeParameter> getTypeParameters() {
    final RbsModuleDeclarationStub stub = (RbsModuleDeclarationStub)getGreenStub();
    if (stub != null) {
      return stub.getTypeParameters();
    }

    // Each parameter without a name token maps to a null entry rather than being dropped, so
    // positions stay aligned with the parameter list.
    return ContainerUtil.map(getModuleTypeParamList(), moduleTypeParam -> {
      final ASTNode node = moduleTypeParam.getNode();

      final String name = ObjectUtils.doIfNotNull(
          node.findChildByType(RbsElementTypesGenerated.RBS_TUIDENT),
          ASTNode::getText
      );
      if (name == null) return null;

      final RbsVariance variance = RbsVariance.fromNode(node.findChildByType(RbsTokenSets.RBS_MODULE_TYPE_PARAM_VARIANCE));
      // A parameter counts as unchecked only when an RBS_KUNCHECKED token is present among its
      // children.
      final boolean isUnchecked = node.findChildByType(RbsElementTypesGenerated.RBS_KUNCHECKED) != null;
      final RbsTypeSignature upperBound = ObjectUtils.doIfNotNull(
          moduleTypeParam.getGenericsBound(),
          bound -> bound.getTypeSignature()
      );
      return new RbsTypeParameter(name, variance, isUnchecked, upperBound);
    });
  }

  /**
   * Holds the Fqn computed at creation time, so getSymbol and recreated pointers reuse it instead
   * of recomputing it from the tree.
   */
  private static final class MyPsiSymbolDeclaration implements RbsPsiSymbolDeclaration<RbsModuleSymbol> {
    private final @NotNull RbsModuleDeclarationMixin myElement;
    private final @NotNull Fqn myFqn;

    private MyPsiSymbolDeclaration(@NotNull final RbsModuleDeclarationMixin element, @NotNull final Fqn fqn) {
      myElement = element;
      myFqn = fqn;
    }

    @Override
    public @NotNull Pointer<MyPsiSymbolDeclaration> createPointer() {
      // The smart pointer restores the element and the captured Fqn is reattached to it unchanged.
      return Pointer.delegatingPointer(SmartPointerManager.<RbsModuleDeclarationMixin>createPointer(myElement),
        element -> new MyPsiSymbolDeclaration(element, myFqn));
    }

    @Override
    public @NotNull PsiElement getDeclaringElement() {
      return myElement;
    }

    @Override
    public @NotNull TextRange getRangeInDeclaringElement() {
      final var nameIdentifier = myElement.getNameIdentifier();
      if (nameIdentifier == null) return TextRange.EMPTY_RANGE;
      // Converts the name's absolute range to one relative to the declaration; a name at offset
      // 107 in an element starting at 100 gives a range starting at 7.
      return nameIdentifier.getTextRange().shiftLeft(myElement.getTextRange().getStartOffset());
    }

    @Override
    public @NotNull RenameUsage getRenameUsage() {
      final var containingFile = myElement.getContainingFile();
      if (containingFile instanceof RbsPsiFile rbsFile) {
        // Only the primary declaration of an RBS file gets a renamable usage paired with an
        // RbsPrimaryDeclarationFileUpdater built from identity and
        // NamingConventions::toUnderscoreCase; other declarations use the default rename usage.
        return myElement.equals(rbsFile.getPrimaryDeclaration())
               ? PsiUsageFactory.renamableUsage(
                 getUsage(),
                 new RbsPrimaryDeclarationFileUpdater(
                   Function.identity(),
                   NamingConventions::toUnderscoreCase
                 ))
               : RbsPsiSymbolDeclaration.super.getRenameUsage();
      }
      return RbsPsiSymbolDeclaration.super.getRenameUsage();
    }

    @Override
    public @NotNull RbsModuleSymbol getSymbol() {
      // A new symbol is built on each call from the stored Fqn.
      return new RbsModuleSymbol(myFqn);
    }
  }
}
