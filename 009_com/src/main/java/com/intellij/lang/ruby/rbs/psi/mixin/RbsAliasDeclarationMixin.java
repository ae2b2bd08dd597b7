/*
 * Backs the PSI element for an RBS alias declaration that names a new method and the existing
 * method it aliases. The alias name, target name and instance-or-singleton kind come from the stub
 * while one is attached, and otherwise from the parse tree, so index-time reads need no AST. From
 * these values the element builds one symbol declaration for the alias name and one method
 * reference for the target name. Each is offered as a zero-or-one element list, and each is
 * omitted when the needed parts are absent.
 */
package com.intellij.lang.ruby.rbs.psi.mixin;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ruby.rbs.model.RbsContainerSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsMethodAliasSymbol;
import com.intellij.lang.ruby.rbs.model.psi.RbsMethodSymbolReference;
import com.intellij.lang.ruby.rbs.model.psi.RbsPsiSymbolDeclaration;
import com.intellij.lang.ruby.rbs.model.usages.RbsUsageTypes;
import com.intellij.lang.ruby.rbs.psi.RbsAliasMember;
import com.intellij.lang.ruby.rbs.psi.RbsDeclarationType;
import com.intellij.lang.ruby.rbs.psi.RbsMethodName;
import com.intellij.lang.ruby.rbs.psi.stub.RbsAliasDeclarationStub;
import com.intellij.lang.ruby.rbs.psi.stub.RbsStubBasedPsiElement;
import com.intellij.lang.ruby.rbs.psi.tree.RbsElementTypesGenerated;
import com.intellij.lang.ruby.rbs.psi.tree.RbsStubElementType;
import com.intellij.model.Pointer;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SmartPointerManager;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RbsAliasDeclarationMixin extends RbsStubBasedPsiElement<RbsAliasDeclarationStub> implements RbsAliasMember {

  protected RbsAliasDeclarationMixin(@NotNull RbsAliasDeclarationStub stub, @NotNull RbsStubElementType<RbsAliasDeclarationStub, ?> nodeType) {
    super(stub, nodeType);
  }

  protected RbsAliasDeclarationMixin(@NotNull ASTNode node) {
    super(node);
  }

  @Nullable
  @Override
  public String getAliasMethodName() {
    // Reading from the green stub avoids loading the AST when the element is stub-backed.
    RbsAliasDeclarationStub stub = getGreenStub();
    if (stub != null) {
      return stub.getAliasMethodName();
    }
    else {
      return ObjectUtils.doIfNotNull(getAliasMethodNameIdentifier(), PsiElement::getText);
    }
  }

  @Nullable
  @Override
  public PsiElement getAliasMethodNameIdentifier() {
    // The first method-name child holds the alias name, and its method-name token is returned
    // rather than the whole child.
    return Optional.ofNullable(ContainerUtil.getFirstItem(getMethodNameList()))
      .map(PsiElement::getNode)
      .map(it -> it.findChildByType(RbsElementTypesGenerated.RBS_TMETHOD_NAME))
      .map(ASTNode::getPsi).orElse(null);
  }

  @NotNull
  @Override
  public RbsDeclarationType getDeclarationType() {
    RbsAliasDeclarationStub stub = getGreenStub();
    if (stub != null) {
      RbsDeclarationType declarationType = stub.getDeclarationType();
      return declarationType;
    }
    // The presence of a self keyword marks a singleton alias, and its absence an instance alias.
    RbsDeclarationType declarationType = findChildByType(RbsElementTypesGenerated.RBS_KSELF) == null
                                         ? RbsDeclarationType.INSTANCE_DECLARATION : RbsDeclarationType.SINGLETON_DECLARATION;
    return declarationType;
  }

  @Nullable
  @Override
  public RbsPsiSymbolDeclaration<RbsMethodAliasSymbol> getSymbolDeclaration() {
    var containerSymbol = getContainerSymbol();
    var name = getAliasMethodName();
    var targetName = getTargetMethodName();

    // A declaration needs the container and both names; if any is missing there is none, and the
    // list form below is empty.
    if (containerSymbol == null || name == null || targetName == null) return null;

    return new MyPsiSymbolDeclaration(this, containerSymbol, name, targetName);
  }

  @NotNull
  @Override
  public List<RbsPsiSymbolDeclaration<RbsMethodAliasSymbol>> getSymbolDeclarations() {
    var symbolDeclaration = getSymbolDeclaration();
    return ContainerUtil.createMaybeSingletonList(symbolDeclaration);
  }

  /**
   * Binds the declaring element, container and both names so that the alias symbol can be rebuilt
   * on demand.
   */
  private static final class MyPsiSymbolDeclaration implements RbsPsiSymbolDeclaration<RbsMethodAliasSymbol> {
    private final @NotNull RbsAliasDeclarationMixin myElement;
    private final @NotNull RbsContainerSymbol myContainerSymbol;
    private final @NotNull String myName;
    private final @NotNull String myTargetName;

    private MyPsiSymbolDeclaration(@NotNull RbsAliasDeclarationMixin element,
                                   @NotNull RbsContainerSymbol containerSymbol,
                                   @NotNull String name,
                                   @NotNull String targetName) {
      myElement = element;
      myContainerSymbol = containerSymbol;
      myName = name;
      myTargetName = targetName;
    }

    @Override
    public @NotNull Pointer<MyPsiSymbolDeclaration> createPointer() {
      // Smart pointers let the declaration be restored after reparsing, while both names are kept
      // as plain strings captured at creation.
      var elementPointer = SmartPointerManager.createPointer(myElement);
      var containerSymbolPointer = myContainerSymbol.createPointer();
      return () -> {
        var element = elementPointer.dereference();
        var containerSymbol = containerSymbolPointer.dereference();
        // The restored declaration is lost if either the element or its container can no longer be
        // resolved.
        if (element == null || containerSymbol == null) return null;

        return new MyPsiSymbolDeclaration(element, containerSymbol, myName, myTargetName);
      };
    }

    @Override
    public @NotNull PsiElement getDeclaringElement() {
      return myElement;
    }

    @Override
    public @NotNull TextRange getRangeInDeclaringElement() {
      var nameIdentifier = myElement.getAliasMethodNameIdentifier();
      // Without a name token the range is empty rather than null.
      if (nameIdentifier == null) return TextRange.EMPTY_RANGE;

      // The token's absolute range is shifted by the element's start offset, so an element at 100
      // with its token at 106..109 gives 6..9.
      int startOffset = myElement.getTextRange().getStartOffset();
      return nameIdentifier.getTextRange().shiftLeft(startOffset);
    }

    @Override
    public @NotNull RbsMethodAliasSymbol getSymbol() {
      // A new symbol is built on every call, and its declaration type is read from the element at
      // that moment.
      return new RbsMethodAliasSymbol(
        myElement.getDeclarationType(), myContainerSymbol, myName, myTargetName
      );
    }
  }

  @Nullable
  @Override
  public RbsMethodSymbolReference getSymbolReference() {
    var targetNameIdentifier = getTargetMethodNameIdentifier();
    // No reference exists unless the declaration has a second method name.
    if (targetNameIdentifier == null) return null;

    // The range is made relative to this element in the same way as the declaration's range.
    var startOffset = getTextRange().getStartOffset();
    return new RbsMethodSymbolReference(
      this, targetNameIdentifier.getTextRange().shiftLeft(startOffset),
      RbsUsageTypes.USAGE_TYPE_ALIAS, getDeclarationType()
    );
  }

  @NotNull
  @Override
  public List<RbsMethodSymbolReference> getSymbolReferences() {
    var symbolReference = getSymbolReference();
    return ContainerUtil.createMaybeSingletonList(symbolReference);
  }

  @Nullable
  @Override
  public String getTargetMethodName() {
    RbsAliasDeclarationStub stub = getGreenStub();
    if (stub != null) {
      return stub.getTargetMethodName();
    }
    else {
      return ObjectUtils.doIfNotNull(getTargetMethodNameIdentifier(), PsiElement::getText);
    }
  }

  @Nullable
  @Override
  public PsiElement getTargetMethodNameIdentifier() {
    List<RbsMethodName> methodNameList = getMethodNameList();
    // Exactly two method names are required, and the second one is the aliased target.
    if (methodNameList.size() != 2) return null;
    return Optional.ofNullable(methodNameList.get(1))
      .map(PsiElement::getNode)
      .map(it -> it.findChildByType(RbsElementTypesGenerated.RBS_TMETHOD_NAME))
      .map(ASTNode::getPsi)
      .orElse(null);
  }
}
