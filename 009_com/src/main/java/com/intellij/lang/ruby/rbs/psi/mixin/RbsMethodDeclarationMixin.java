/*
 * Implements the PSI behaviour of an RBS method declaration. Most queries read the green stub when
 * one is available and otherwise inspect the syntax tree. It exposes one symbol declaration for
 * the method itself and one for every type variable of every overload signature. The two nested
 * declaration classes keep the element (plus indices for type variables) and rebuild themselves
 * through smart pointers, so a declaration can be recovered after the PSI is reparsed.
 */
package com.intellij.lang.ruby.rbs.psi.mixin;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ruby.rbs.model.RbsContainerSymbol;
import com.intellij.lang.ruby.rbs.model.RbsSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsMethodSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsMethodTypeVariableSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsModuleMethodSymbol;
import com.intellij.lang.ruby.rbs.model.psi.RbsPsiSymbolDeclaration;
import com.intellij.lang.ruby.rbs.psi.RbsDeclarationType;
import com.intellij.lang.ruby.rbs.psi.RbsMethodMember;
import com.intellij.lang.ruby.rbs.psi.RbsMethodType;
import com.intellij.lang.ruby.rbs.psi.RbsMethodTypeElement;
import com.intellij.lang.ruby.rbs.psi.RbsVisibility;
import com.intellij.lang.ruby.rbs.psi.data.RbsMethodTypeSignature;
import com.intellij.lang.ruby.rbs.psi.stub.RbsMethodDeclarationStub;
import com.intellij.lang.ruby.rbs.psi.stub.RbsStubBasedPsiElement;
import com.intellij.lang.ruby.rbs.psi.tree.RbsElementTypesGenerated;
import com.intellij.lang.ruby.rbs.psi.tree.RbsStubElementType;
import com.intellij.lang.ruby.rbs.psi.util.RbsPsiUtil;
import com.intellij.model.Pointer;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RbsMethodDeclarationMixin extends RbsStubBasedPsiElement<RbsMethodDeclarationStub>
  implements RbsMethodMember{

  protected RbsMethodDeclarationMixin(@NotNull RbsMethodDeclarationStub stub, @NotNull RbsStubElementType<RbsMethodDeclarationStub, ?> nodeType) {
    super(stub, nodeType);
  }

  protected RbsMethodDeclarationMixin(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public @NotNull Set<RbsDeclarationType> getDeclarationTypes() {
    // A green stub exists when the element is backed by indexed data, which answers without
    // loading the tree; otherwise the keyword children decide.
    RbsMethodDeclarationStub stub = getGreenStub();
    if (stub != null) {
      return stub.getDeclarationTypes();
    }

    // "self?" declares both the instance and the singleton method
    if (findChildByType(RbsElementTypesGenerated.RBS_KSELFQ) != null) {
      return EnumSet.allOf(RbsDeclarationType.class);
    }
    // Without any self keyword, as in "def foo", only the instance set is returned; "def self.foo"
    // yields only the singleton set.
    return findChildByType(RbsElementTypesGenerated.RBS_KSELF) == null
           ? EnumSet.of(RbsDeclarationType.INSTANCE_DECLARATION)
           : EnumSet.of(RbsDeclarationType.SINGLETON_DECLARATION);
  }

  @Override
  public @NotNull List<RbsMethodTypeSignature> getMethodTypeSignatures() {
    RbsMethodDeclarationStub stub = getGreenStub();
    if (stub != null) {
      return stub.getMethodTypeSignatures();
    }

    List<RbsMethodType> typeList = getMethodTypeList();
    // Any parse error in any overload empties the whole result rather than returning a partial
    // list, so no type variable declarations are produced for a broken signature.
    if (ContainerUtil.exists(typeList, methodType -> PsiTreeUtil.hasErrorElements(methodType))) {
      return Collections.emptyList();
    }

    // The map keeps one signature per method type in the same order, which is what lets the type
    // variable declarations use the same index for both lists; the cast requires each method type
    // to be an RbsMethodTypeElement.
    return ContainerUtil.map(typeList, methodType -> ((RbsMethodTypeElement)methodType).getTypeSignature());
  }

  @Override
  public @Nullable String getName() {
    RbsMethodDeclarationStub stub = getGreenStub();
    if (stub != null) {
      return stub.getName();
    }
    else {
      return ObjectUtils.doIfNotNull(getNameIdentifier(), identifier -> identifier.getText());
    }
  }

  @Override
  public @Nullable PsiElement getNameIdentifier() {
    // Each step can yield null: no method name child, or a method name node without an
    // RBS_TMETHOD_NAME token, makes the result null.
    return Optional.ofNullable(getMethodName())
      .map(PsiElement::getNode)
      .map(node -> node.findChildByType(RbsElementTypesGenerated.RBS_TMETHOD_NAME))
      .map(ASTNode::getPsi)
      .orElse(null);
  }

  @Override
  public @Nullable RbsPsiSymbolDeclaration<? extends RbsSymbol> getSymbolDeclaration() {
    RbsContainerSymbol containerSymbol = getContainerSymbol();
    String name = getName();
    // A declaration outside any container symbol, or one with no readable name, produces no method
    // symbol declaration.
    if (containerSymbol == null || name == null) {
      return null;
    }
    return new MyMethodSymbolDeclaration(this, containerSymbol, name);
  }

  @Override
  public @NotNull List<RbsPsiSymbolDeclaration<?>> getSymbolDeclarations() {
    // The method's own declaration, when present, comes first, followed by the type variable
    // declarations.
    return ContainerUtil.concat(
      ContainerUtil.createMaybeSingletonList(getSymbolDeclaration()),
      getTypeVariableSymbolDeclarations()
    );
  }

  @Override
  public @NotNull List<RbsPsiSymbolDeclaration<RbsMethodTypeVariableSymbol>> getTypeVariableSymbolDeclarations() {
    List<RbsPsiSymbolDeclaration<RbsMethodTypeVariableSymbol>> typeVariableSymbolDeclarations = new ArrayList<>();
    List<RbsMethodTypeSignature> typeSignatures = this.getMethodTypeSignatures();
    // For overloads "[T] () -> T | [A, B] (A) -> B" this yields index pairs (0,0), (1,0) and
    // (1,1), one declaration per type variable.
    for (int methodTypeIndex = 0; methodTypeIndex < typeSignatures.size(); methodTypeIndex++) {
      List<String> typeVariableNames = typeSignatures.get(methodTypeIndex).getTypeVariableNames();
      for (int typeVariableIndex = 0; typeVariableIndex < typeVariableNames.size(); typeVariableIndex++) {
        typeVariableSymbolDeclarations.add(new MyTypeVariableSymbolDeclaration(this, methodTypeIndex, typeVariableIndex));
      }
    }
    return Collections.unmodifiableList(typeVariableSymbolDeclarations);
  }

  @Override
  public @NotNull RbsVisibility getVisibility() {
    RbsMethodDeclarationStub stub = getGreenStub();
    if (stub != null) {
      return stub.getVisibility();
    }
    return RbsPsiUtil.getDeclarationVisibility(this);
  }

  @Override
  public boolean isOverloaded() {
    RbsMethodDeclarationStub stub = getGreenStub();
    if (stub != null) {
      return stub.isOverloaded();
    }
    // Only the presence of the extra method-type part is checked, not how many overloads follow
    // it.
    return getMethodTypeMore() != null;
  }

  private static final class MyMethodSymbolDeclaration implements RbsPsiSymbolDeclaration<RbsSymbol> {
    private final @NotNull RbsMethodDeclarationMixin myElement;
    private final @NotNull RbsContainerSymbol myContainerSymbol;
    private final @NotNull String myName;

    private MyMethodSymbolDeclaration(
      @NotNull RbsMethodDeclarationMixin element,
      @NotNull RbsContainerSymbol containerSymbol,
      @NotNull String name
    ) {
      myElement = element;
      myContainerSymbol = containerSymbol;
      myName = name;
    }

    @Override
    public @NotNull Pointer<MyMethodSymbolDeclaration> createPointer() {
      // Both pointers are created eagerly; the returned lambda yields null once either the element
      // or the container symbol can no longer be restored, while the name is reused as captured.
      SmartPsiElementPointer<RbsMethodDeclarationMixin> elementPointer = SmartPointerManager.createPointer(myElement);
      Pointer<? extends RbsContainerSymbol> containerSymbolPointer = myContainerSymbol.createPointer();
      return () -> {
        RbsMethodDeclarationMixin element = elementPointer.dereference();
        RbsContainerSymbol containerSymbol = containerSymbolPointer.dereference();
        return (element != null && containerSymbol != null) ? new MyMethodSymbolDeclaration(element, containerSymbol, myName) : null;
      };
    }

    @Override
    public @NotNull PsiElement getDeclaringElement() {
      return myElement;
    }

    @Override
    public @NotNull TextRange getRangeInDeclaringElement() {
      PsiElement identifier = myElement.getNameIdentifier();
      // The range is relative to the declaring element: an element starting at offset 100 with its
      // identifier at 104..107 gives 4..7.
      return identifier == null ? TextRange.EMPTY_RANGE : identifier.getTextRange().shiftLeft(myElement.getTextRange().getStartOffset());
    }

    @Override
    public @NotNull RbsSymbol getSymbol() {
      // getOnlyItem is null unless the set has exactly one entry, so a "self?" declaration (both
      // types) becomes a module method symbol while a single-kind declaration becomes a method
      // symbol carrying its visibility.
      RbsDeclarationType declarationType = ContainerUtil.getOnlyItem(myElement.getDeclarationTypes());
      return declarationType != null
             ? new RbsMethodSymbol(myElement.getVisibility(), declarationType, myContainerSymbol, myName)
             : new RbsModuleMethodSymbol(myContainerSymbol, myName);
    }
  }

  private static final class MyTypeVariableSymbolDeclaration implements RbsPsiSymbolDeclaration<RbsMethodTypeVariableSymbol> {
    private final @NotNull RbsMethodDeclarationMixin myElement;
    /**
     * Position of the overload in getMethodTypeList, matching the position in
     * getMethodTypeSignatures.
     */
    private final int myMethodTypeIndex;
    /**
     * Position of the type variable within that overload's type parameters.
     */
    private final int myTypeVariableIndex;

    private MyTypeVariableSymbolDeclaration(@NotNull RbsMethodDeclarationMixin element, int methodTypeIndex, int typeVariableIndex) {
      myElement = element;
      myMethodTypeIndex = methodTypeIndex;
      myTypeVariableIndex = typeVariableIndex;
    }

    @Override
    public @NotNull Pointer<MyTypeVariableSymbolDeclaration> createPointer() {
      // The delegating pointer yields null when the element is gone; otherwise it rebuilds the
      // declaration with the same two indices.
      return Pointer.delegatingPointer(
        SmartPointerManager.createPointer(myElement),
        element -> new MyTypeVariableSymbolDeclaration(element, myMethodTypeIndex, myTypeVariableIndex)
      );
    }

    @Override
    public @NotNull PsiElement getDeclaringElement() {
      return myElement;
    }

    @Override
    public @NotNull TextRange getRangeInDeclaringElement() {
      // The indices were produced from getMethodTypeSignatures, so they address the same overload
      // and parameter in the tree.
      RbsMethodType methodType = myElement.getMethodTypeList().get(myMethodTypeIndex);
      PsiElement typeVariable = methodType.getTypeParamIdentifiers().get(myTypeVariableIndex);
      // The offset is shifted to be relative to the declaring element, as in the method
      // declaration's range.
      return typeVariable == null ? TextRange.EMPTY_RANGE : typeVariable.getTextRange().shiftLeft(myElement.getTextRange().getStartOffset());
    }

    @Override
    public @NotNull RbsMethodTypeVariableSymbol getSymbol() {
      // The symbol is identified by the element and the two indices, not by the type variable's
      // name.
      return new RbsMethodTypeVariableSymbol(myElement, myMethodTypeIndex, myTypeVariableIndex);
    }
  }
}
