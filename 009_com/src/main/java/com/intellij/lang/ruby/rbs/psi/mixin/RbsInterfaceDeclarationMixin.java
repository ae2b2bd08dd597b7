/*
 * Models an RBS interface declaration as a PSI element. It derives the qualified name and type
 * parameters from the green stub when one is loaded, and otherwise from the parse tree. Symbol
 * declarations join the interface's own declaration, which is left out when the name is invalid,
 * with the type-variable declarations. The nested declaration class keeps the Fqn it was created
 * with and supplies the name range, pointer and rename behaviour.
 */
package com.intellij.lang.ruby.rbs.psi.mixin;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ruby.rbs.completion.RbsQualifiedNameCompletionTarget;
import com.intellij.lang.ruby.rbs.model.impl.RbsInterfaceSymbol;
import com.intellij.lang.ruby.rbs.model.psi.RbsPrimaryDeclarationFileUpdater;
import com.intellij.lang.ruby.rbs.model.psi.RbsPsiSymbolDeclaration;
import com.intellij.lang.ruby.rbs.model.psi.RbsQualifiedNameSymbolReference;
import com.intellij.lang.ruby.rbs.model.usages.RbsUsageTypes;
import com.intellij.lang.ruby.rbs.psi.RbsContainerDeclarationElement;
import com.intellij.lang.ruby.rbs.psi.RbsGenericsBoundElement;
import com.intellij.lang.ruby.rbs.psi.RbsInterfaceDecl;
import com.intellij.lang.ruby.rbs.psi.RbsInterfaceName;
import com.intellij.lang.ruby.rbs.psi.RbsModuleTypeParam;
import com.intellij.lang.ruby.rbs.psi.RbsNamespace;
import com.intellij.lang.ruby.rbs.psi.RbsPsiFile;
import com.intellij.lang.ruby.rbs.psi.RbsTypeParameter;
import com.intellij.lang.ruby.rbs.psi.RbsVariance;
import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignature;
import com.intellij.lang.ruby.rbs.psi.stub.RbsInterfaceDeclarationStub;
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
import com.intellij.refactoring.rename.api.PsiModifiableRenameUsage;
import com.intellij.refactoring.rename.api.RenameUsage;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.model.usages.PsiUsageFactory;
import org.jetbrains.plugins.ruby.utils.NamingConventions;

public abstract class RbsInterfaceDeclarationMixin extends RbsStubBasedPsiElement<RbsInterfaceDeclarationStub> implements RbsInterfaceDecl {
  protected RbsInterfaceDeclarationMixin(@NotNull RbsInterfaceDeclarationStub stub, @NotNull RbsStubElementType<RbsInterfaceDeclarationStub, ?> nodeType) {
    super(stub, nodeType);
  }

  protected RbsInterfaceDeclarationMixin(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public @NotNull Fqn getFqn() {
    // The stub path returns the stored Fqn without touching the AST, so a stub-backed element is
    // answered without parsing.
    RbsInterfaceDeclarationStub stub = getGreenStub();
    if (stub != null) {
      Fqn result = stub.getFqn();
      return result;
    }

    RbsInterfaceName interfaceName = getInterfaceName();
    // A name that contains error elements counts as absent, so a partly parsed declaration yields
    // Fqn.INVALID rather than a malformed name.
    String name = interfaceName != null && !PsiTreeUtil.hasErrorElements(interfaceName) ? interfaceName.getStrippedText() : null;
    if (name == null || name.equals("_")) {
      return Fqn.INVALID;
    }

    // For example, an interface _Each inside a container whose Fqn is Foo yields Fqn.concat(Foo,
    // "_Each"). With no enclosing container it yields Fqn.of("_Each").
    RbsContainerDeclarationElement parent = PsiTreeUtil.getParentOfType(this, RbsContainerDeclarationElement.class);
    Fqn result = parent != null
                 ? Fqn.concat(parent.getFqn(), name)
                 : Fqn.of(name);
    return result;
  }

  @Override
  public @NotNull List<@Nullable PsiElement> getModuleTypeParamIdentifiers() {
    // The result has one entry per module type parameter, in order. An entry is null when that
    // parameter has no RBS_TUIDENT token, so indices stay aligned with getModuleTypeParamList.
    List<@Nullable PsiElement> result = ContainerUtil.map(getModuleTypeParamList(), moduleTypeParam -> {
      return ObjectUtils.doIfNotNull(
        moduleTypeParam.getNode().findChildByType(RbsElementTypesGenerated.RBS_TUIDENT),
        ASTNode::getPsi
      );
    });
    return result;
  }

  @Override
  public @Nullable PsiElement getNameIdentifier() {
    RbsInterfaceName interfaceName = getInterfaceName();
    if (interfaceName == null) return null;
    // Only the RBS_TINTERFACEIDENT child token is returned, not the whole interface name element.
    // The result is null when either the name or that token is missing.
    return ObjectUtils.doIfNotNull(
      interfaceName.getNode().findChildByType(RbsElementTypesGenerated.RBS_TINTERFACEIDENT),
      ASTNode::getPsi
    );
  }

  @Override
  public @Nullable RbsPsiSymbolDeclaration<RbsInterfaceSymbol> getSymbolDeclaration() {
    Fqn fqn = getFqn();
    // Fqn.INVALID is compared by identity. Returning null here is what makes getSymbolDeclarations
    // contribute no interface entry.
    return fqn != Fqn.INVALID ? new MyPsiSymbolDeclaration(this, fqn) : null;
  }

  @Override
  public @NotNull List<RbsPsiSymbolDeclaration<?>> getSymbolDeclarations() {
    // The interface's own declaration, if any, comes first, followed by the type-variable
    // declarations.
    List<RbsPsiSymbolDeclaration<?>> result = ContainerUtil.concat(
      ContainerUtil.createMaybeSingletonList(getSymbolDeclaration()),
      getTypeVariableSymbolDeclarations()
    );
    return result;
  }

  @Override
  public @NotNull List<RbsQualifiedNameSymbolReference> getSymbolReferences() {
    // References are built only for the namespace prefix of the name. An unqualified interface
    // name therefore produces an empty list.
    RbsNamespace namespace = ObjectUtils.doIfNotNull(getInterfaceName(), RbsInterfaceName::getNamespace);
    if (namespace == null) {
      List<RbsQualifiedNameSymbolReference> result = Collections.emptyList();
      return result;
    }

    List<RbsQualifiedNameSymbolReference> result = RbsQualifiedNameSymbolReference.createReferencesFor(
      this,
      namespace,
      RbsUsageTypes.USAGE_TYPE_NESTED_CONSTANT_ACCESS,
      EnumSet.noneOf(RbsQualifiedNameCompletionTarget.class)
    );
    return result;
  }

  @Override
  public @NotNull List<@Nullable RbsTypeParameter> getTypeParameters() {
    RbsInterfaceDeclarationStub stub = getGreenStub();
    if (stub != null) {
      List<@Nullable RbsTypeParameter> result = stub.getTypeParameters();
      return result;
    }

    // This parse-tree fallback builds the same RbsTypeParameter values that the stub path returns.
    // A parameter with no identifier becomes a null entry, which keeps positions intact.
    List<@Nullable RbsTypeParameter> result = ContainerUtil.map(getModuleTypeParamList(), moduleTypeParam -> {
      ASTNode node = moduleTypeParam.getNode();

      String name = ObjectUtils.doIfNotNull(
        node.findChildByType(RbsElementTypesGenerated.RBS_TUIDENT),
        ASTNode::getText
      );
      if (name == null) return null;

      // The variance token may be absent, in which case fromNode receives null.
      RbsVariance variance = RbsVariance.fromNode(
        node.findChildByType(RbsTokenSets.RBS_MODULE_TYPE_PARAM_VARIANCE)
      );

      // The unchecked flag depends only on whether the RBS_KUNCHECKED keyword token is present.
      boolean isUnchecked = node.findChildByType(RbsElementTypesGenerated.RBS_KUNCHECKED) != null;

      RbsTypeSignature upperBound = ObjectUtils.doIfNotNull(
        moduleTypeParam.getGenericsBound(),
        RbsGenericsBoundElement::getTypeSignature
      );

      return new RbsTypeParameter(name, variance, isUnchecked, upperBound);
    });
    return result;
  }

  /**
   * Pairs the element with the Fqn computed when the declaration was created. That Fqn is not
   * recomputed if the element later changes.
   */
  private static final class MyPsiSymbolDeclaration implements RbsPsiSymbolDeclaration<RbsInterfaceSymbol> {
    private final RbsInterfaceDeclarationMixin myElement;
    private final Fqn myFqn;

    private MyPsiSymbolDeclaration(@NotNull RbsInterfaceDeclarationMixin element, @NotNull Fqn fqn) {
      myElement = element;
      myFqn = fqn;
    }

    @Override
    public @NotNull Pointer<MyPsiSymbolDeclaration> createPointer() {
      // When the pointer is dereferenced, it rebuilds the declaration around the restored element
      // while reusing the captured Fqn.
      Pointer<MyPsiSymbolDeclaration> result = Pointer.delegatingPointer(
        SmartPointerManager.createPointer(myElement),
        element -> new MyPsiSymbolDeclaration(element, myFqn)
      );
      return result;
    }

    @Override
    public @NotNull PsiElement getDeclaringElement() {
      RbsInterfaceDeclarationMixin result = myElement;
      return result;
    }

    @Override
    public @NotNull TextRange getRangeInDeclaringElement() {
      PsiElement identifier = myElement.getNameIdentifier();
      if (identifier == null) {
        TextRange result = TextRange.EMPTY_RANGE;
        return result;
      }

      // relative to the declaration, without the leading underscore of the interface name
      TextRange result = identifier.getTextRange().shiftLeft(myElement.getTextRange().getStartOffset()).grown(-1).shiftRight(1);
      return result;
    }

    @Override
    public @NotNull RenameUsage getRenameUsage() {
      // Only a declaration that equals its RbsPsiFile's primary declaration takes the custom path.
      // Every other case falls back to the default rename usage.
      if (!(myElement.getContainingFile() instanceof RbsPsiFile rbsFile &&
            myElement.equals(rbsFile.getPrimaryDeclaration()))) {
        RenameUsage result = RbsPsiSymbolDeclaration.super.getRenameUsage();
        return result;
      }

      // The renamable usage is paired with an RbsPrimaryDeclarationFileUpdater built from
      // Function.identity and NamingConventions::toUnderscoreCase. Renaming the primary
      // declaration therefore also involves the file updater.
      PsiModifiableRenameUsage result = PsiUsageFactory.renamableUsage(
        getUsage(),
        new RbsPrimaryDeclarationFileUpdater(Function.identity(), NamingConventions::toUnderscoreCase)
      );
      return result;
    }

    @Override
    public @NotNull RbsInterfaceSymbol getSymbol() {
      // Each call creates a new symbol from the stored Fqn.
      return new RbsInterfaceSymbol(myFqn);
    }
  }
}
