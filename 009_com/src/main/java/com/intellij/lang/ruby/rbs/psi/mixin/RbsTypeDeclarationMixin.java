/*
 * Supplies the shared behaviour of RBS type alias declaration elements: the fully qualified name,
 * type parameters and aliased type signature, read from the stub when one is available and
 * otherwise computed from the parse tree. From these values it builds symbol declarations, one for
 * the alias itself keyed by its Fqn and one per type parameter that has an identifier, keyed by
 * its position. It also produces qualified-name references for a namespace prefix on the alias
 * name. The two nested declaration classes hold only the element plus an Fqn or an index,
 * recompute their text ranges on each call, and are recreated from a smart pointer to the element.
 */
package com.intellij.lang.ruby.rbs.psi.mixin;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ruby.rbs.completion.RbsQualifiedNameCompletionTarget;
import com.intellij.lang.ruby.rbs.model.impl.RbsTypeAliasSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsTypeAliasTypeVariableSymbol;
import com.intellij.lang.ruby.rbs.model.psi.RbsPrimaryDeclarationFileUpdater;
import com.intellij.lang.ruby.rbs.model.psi.RbsPsiSymbolDeclaration;
import com.intellij.lang.ruby.rbs.model.psi.RbsQualifiedNameSymbolReference;
import com.intellij.lang.ruby.rbs.model.usages.RbsUsageTypes;
import com.intellij.lang.ruby.rbs.psi.RbsContainerDeclarationElement;
import com.intellij.lang.ruby.rbs.psi.RbsGenericsBoundElement;
import com.intellij.lang.ruby.rbs.psi.RbsModuleTypeParam;
import com.intellij.lang.ruby.rbs.psi.RbsNamespace;
import com.intellij.lang.ruby.rbs.psi.RbsPsiFile;
import com.intellij.lang.ruby.rbs.psi.RbsType;
import com.intellij.lang.ruby.rbs.psi.RbsTypeAliasName;
import com.intellij.lang.ruby.rbs.psi.RbsTypeDecl;
import com.intellij.lang.ruby.rbs.psi.RbsTypeParameter;
import com.intellij.lang.ruby.rbs.psi.RbsVariance;
import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignature;
import com.intellij.lang.ruby.rbs.psi.stub.RbsStubBasedPsiElement;
import com.intellij.lang.ruby.rbs.psi.stub.RbsTypeDeclarationStub;
import com.intellij.lang.ruby.rbs.psi.tree.RbsElementTypesGenerated;
import com.intellij.lang.ruby.rbs.psi.tree.RbsStubElementType;
import com.intellij.lang.ruby.rbs.psi.tree.RbsTokenSets;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.model.Pointer;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.rename.api.PsiModifiableRenameUsage;
import com.intellij.refactoring.rename.api.RenameUsage;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.model.usages.PsiUsageFactory;

public abstract class RbsTypeDeclarationMixin extends RbsStubBasedPsiElement<RbsTypeDeclarationStub> implements RbsTypeDecl {
  public RbsTypeDeclarationMixin(@NotNull RbsTypeDeclarationStub stub, @NotNull RbsStubElementType<RbsTypeDeclarationStub, ?> nodeType) {
    super(stub, nodeType);
  }

  public RbsTypeDeclarationMixin(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public @NotNull Fqn getFqn() {
    // Reading the name from an already loaded stub avoids walking the tree; the tree path below
    // runs only when no stub is bound.
    final RbsTypeDeclarationStub stub = getGreenStub();
    if (stub != null) {
      final Fqn fqn = stub.getFqn();
      return fqn;
    }

    // The alias name is joined onto the Fqn of the nearest enclosing container; an alias with no
    // container gets a single-segment Fqn from its own name.
    final RbsContainerDeclarationElement parent = PsiTreeUtil.getParentOfType(this, RbsContainerDeclarationElement.class);
    final RbsTypeAliasName typeNameElement = getTypeAliasName();
    // A missing alias name, error elements inside it, or a missing lower-case identifier token all
    // give Fqn.INVALID, which getSymbolDeclaration treats as having no declaration.
    if (typeNameElement == null || PsiTreeUtil.hasErrorElements(typeNameElement) || getNameIdentifier() == null) {
      return Fqn.INVALID;
    }

    final String name = typeNameElement.getStrippedText();
    final Fqn fqn = parent != null ? Fqn.concat(parent.getFqn(), name) : Fqn.of(name);
    return fqn;
  }

  @Override
  public @NotNull List<@Nullable PsiElement> getModuleTypeParamIdentifiers() {
    // One entry per module type parameter, in source order, and null where a parameter has no
    // upper-case identifier token, so list positions match the indexes used by
    // MyTypeVariableSymbolDeclaration.
    final List<PsiElement> identifiers = ContainerUtil.map(
      getModuleTypeParamList(),
      moduleTypeParam -> ObjectUtils.doIfNotNull(
        moduleTypeParam.getNode().findChildByType(RbsElementTypesGenerated.RBS_TUIDENT),
        ASTNode::getPsi
      )
    );

    return identifiers;
  }

  @Override
  public @Nullable PsiElement getNameIdentifier() {
    final RbsTypeAliasName typeAliasName = getTypeAliasName();
    if (typeAliasName == null) {
      return null;
    }

    // The name identifier is the lower-case identifier token under the alias name node; null when
    // the parser produced none.
    return ObjectUtils.doIfNotNull(typeAliasName.getNode().findChildByType(RbsElementTypesGenerated.RBS_TLIDENT), ASTNode::getPsi);
  }

  @Override
  public @Nullable RbsPsiSymbolDeclaration<RbsTypeAliasSymbol> getSymbolDeclaration() {
    final Fqn fqn = getFqn();
    // The identity check relies on the tree path returning the shared INVALID constant itself.
    if (fqn == Fqn.INVALID) {
      return null;
    }

    return new MyTypeAliasSymbolDeclaration(this, fqn);
  }

  @Override
  public @NotNull List<RbsPsiSymbolDeclaration<?>> getSymbolDeclarations() {
    // The alias declaration comes first and is left out when getSymbolDeclaration returns null;
    // the type variable declarations follow.
    final List<RbsPsiSymbolDeclaration<?>> list =
      ContainerUtil.concat(ContainerUtil.createMaybeSingletonList(getSymbolDeclaration()), getTypeVariableSymbolDeclarations());
    return list;
  }

  @Override
  public @NotNull List<RbsQualifiedNameSymbolReference> getSymbolReferences() {
    // Only a namespace prefix on the alias name yields references, so an unqualified alias returns
    // an empty list.
    final RbsNamespace namespace = ObjectUtils.doIfNotNull(getTypeAliasName(), RbsTypeAliasName::getNamespace);
    if (namespace == null) {
      final List<RbsQualifiedNameSymbolReference> list = Collections.emptyList();
      return list;
    }

    // References are tagged as nested constant access and request no completion targets, since the
    // set passed is empty.
    final List<RbsQualifiedNameSymbolReference> list = RbsQualifiedNameSymbolReference.createReferencesFor(
      this, namespace, RbsUsageTypes.USAGE_TYPE_NESTED_CONSTANT_ACCESS, EnumSet.noneOf(RbsQualifiedNameCompletionTarget.class)
    );
    return list;
  }

  @Override
  public @NotNull List<@Nullable RbsTypeParameter> getTypeParameters() {
    final RbsTypeDeclarationStub stub = getGreenStub();
    if (stub != null) {
      final List<RbsTypeParameter> typeParameters = stub.getTypeParameters();
      return typeParameters;
    }

    // Tree path: a parameter without an identifier maps to null instead of being dropped, so later
    // entries keep their positions.
    final List<RbsTypeParameter> parameters = ContainerUtil.map(getModuleTypeParamList(), moduleTypeParam -> {
      final ASTNode node = moduleTypeParam.getNode();
      final String name = ObjectUtils.doIfNotNull(
        node.findChildByType(RbsElementTypesGenerated.RBS_TUIDENT),
        ASTNode::getText
      );
      if (name == null) {
        return null;
      }

      // Variance comes from the variance token, unchecked from the presence of the unchecked
      // keyword, and the upper bound from the generics bound's signature, or null when no bound is
      // written.
      final RbsVariance variance = RbsVariance.fromNode(node.findChildByType(RbsTokenSets.RBS_MODULE_TYPE_PARAM_VARIANCE));
      final boolean isUnchecked = node.findChildByType(RbsElementTypesGenerated.RBS_KUNCHECKED) != null;
      final RbsTypeSignature upperBound = ObjectUtils.doIfNotNull(
        moduleTypeParam.getGenericsBound(),
        RbsGenericsBoundElement::getTypeSignature
      );

      return new RbsTypeParameter(name, variance, isUnchecked, upperBound);
    });
    return parameters;
  }

  @Override
  public @Nullable RbsTypeSignature getTypeSignature() {
    final RbsTypeDeclarationStub stub = getGreenStub();
    if (stub != null) {
      return stub.getTypeSignature();
    }

    final RbsType type = getType();
    // A type that contains error elements gives null instead of a signature built from a partial
    // parse.
    return type == null || PsiTreeUtil.hasErrorElements(type) ? null : type.getTypeSignature();
  }

  @Override
  public @NotNull List<RbsPsiSymbolDeclaration<RbsTypeAliasTypeVariableSymbol>> getTypeVariableSymbolDeclarations() {
    final List<RbsPsiSymbolDeclaration<RbsTypeAliasTypeVariableSymbol>> declarations = new ArrayList<>();
    final List<RbsTypeParameter> typeParameters = getTypeParameters();

    // The loop index is kept even past null entries, so parameters [T, null, U] yield declarations
    // with indexes 0 and 2, not 0 and 1.
    for (int i = 0, size = typeParameters.size(); i < size; i++) {
      if (typeParameters.get(i) != null) {
        declarations.add(new MyTypeVariableSymbolDeclaration(this, i));
      }
    }

    final List<RbsPsiSymbolDeclaration<RbsTypeAliasTypeVariableSymbol>> list = Collections.unmodifiableList(declarations);
    return list;
  }

  /**
   * Declaration of the alias symbol; the Fqn is captured once when getSymbolDeclaration creates
   * it.
   */
  private static final class MyTypeAliasSymbolDeclaration implements RbsPsiSymbolDeclaration<RbsTypeAliasSymbol> {
    private final RbsTypeDeclarationMixin myElement;
    private final Fqn myFqn;

    private MyTypeAliasSymbolDeclaration(@NotNull RbsTypeDeclarationMixin element, @NotNull Fqn fqn) {
      myElement = element;
      myFqn = fqn;
    }

    @Override
    public @NotNull Pointer<MyTypeAliasSymbolDeclaration> createPointer() {
      // The restored declaration reuses the captured Fqn instead of recomputing it from the
      // restored element.
      final Pointer<MyTypeAliasSymbolDeclaration> pointer = Pointer.delegatingPointer(
        SmartPointerManager.createPointer(myElement),
        element -> new MyTypeAliasSymbolDeclaration(element, myFqn)
      );
      return pointer;
    }

    @Override
    public @NotNull PsiElement getDeclaringElement() {
      return myElement;
    }

    @Override
    public @NotNull TextRange getRangeInDeclaringElement() {
      final PsiElement identifier = myElement.getNameIdentifier();
      if (identifier == null) {
        final TextRange range = TextRange.EMPTY_RANGE;
        return range;
      }

      // Shifting the identifier's file range left by the element's start makes it
      // element-relative: an element at offset 100 with its identifier at 105..108 gives 5..8.
      final TextRange range = identifier.getTextRange().shiftLeft(myElement.getTextRange().getStartOffset());
      return range;
    }

    @Override
    public @NotNull RenameUsage getRenameUsage() {
      // When this alias is its file's primary declaration, the rename usage carries an
      // RbsPrimaryDeclarationFileUpdater built with identity functions; any other alias uses the
      // interface's default rename usage.
      if (myElement.getContainingFile() instanceof RbsPsiFile rbsFile && myElement.equals(rbsFile.getPrimaryDeclaration())) {
        final PsiModifiableRenameUsage usage = PsiUsageFactory.renamableUsage(
          getUsage(),
          new RbsPrimaryDeclarationFileUpdater(Function.identity(), Function.identity())
        );
        return usage;
      }

      final RenameUsage renameUsage = RbsPsiSymbolDeclaration.super.getRenameUsage();
      return renameUsage;
    }

    @Override
    public @NotNull RbsTypeAliasSymbol getSymbol() {
      // A new symbol is created on each call, identified only by the captured Fqn.
      return new RbsTypeAliasSymbol(myFqn);
    }
  }

  /**
   * Declaration of a single type parameter, identified by its position in the element's parameter
   * list rather than by its name.
   */
  private static final class MyTypeVariableSymbolDeclaration implements RbsPsiSymbolDeclaration<RbsTypeAliasTypeVariableSymbol> {
    private final RbsTypeDeclarationMixin myElement;
    private final int myIndex;

    private MyTypeVariableSymbolDeclaration(@NotNull RbsTypeDeclarationMixin element, int index) {
      myElement = element;
      myIndex = index;
    }

    @Override
    public @NotNull Pointer<MyTypeVariableSymbolDeclaration> createPointer() {
      // The restored declaration keeps the same index, so it points at whatever parameter sits at
      // that position in the restored element.
      final Pointer<MyTypeVariableSymbolDeclaration> pointer = Pointer.delegatingPointer(
        SmartPointerManager.createPointer(myElement),
        element -> new MyTypeVariableSymbolDeclaration(element, myIndex)
      );
      return pointer;
    }

    @Override
    public @NotNull PsiElement getDeclaringElement() {
      return myElement;
    }

    @Override
    public @NotNull TextRange getRangeInDeclaringElement() {
      // The identifier list is rebuilt from the tree on every call; a parameter with no identifier
      // token gives an empty range.
      final PsiElement identifier = myElement.getModuleTypeParamIdentifiers().get(myIndex);
      if (identifier == null) {
        final TextRange range = TextRange.EMPTY_RANGE;
        return range;
      }

      final TextRange range = identifier.getTextRange().shiftLeft(myElement.getTextRange().getStartOffset());
      return range;
    }

    @Override
    public @NotNull RbsTypeAliasTypeVariableSymbol getSymbol() {
      // The symbol is built from the element and index, so two declarations for the same position
      // produce symbols built from the same data.
      return new RbsTypeAliasTypeVariableSymbol(myElement, myIndex);
    }
  }
}
