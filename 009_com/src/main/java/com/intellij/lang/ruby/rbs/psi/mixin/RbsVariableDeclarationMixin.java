/*
 * Answers questions about an RBS instance or class variable declaration, reading each answer from
 * the green stub when one exists and otherwise from the parsed children. It reports whether the
 * declaration is a singleton one, the name without its sigil, the variable kind, and the type
 * signature. getSymbolDeclaration combines that name with the enclosing container symbol into a
 * nested declaration object. That object builds the class-variable or instance-variable symbol on
 * demand and maps the name range past the sigil. Its pointer keeps the element and the container
 * symbol as separate pointers and rebuilds the declaration when dereferenced.
 */
package com.intellij.lang.ruby.rbs.psi.mixin;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ruby.rbs.model.RbsContainerSymbol;
import com.intellij.lang.ruby.rbs.model.RbsContainerVariableSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsClassVariableSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsInstanceVariableSymbol;
import com.intellij.lang.ruby.rbs.model.psi.RbsPsiSymbolDeclaration;
import com.intellij.lang.ruby.rbs.psi.RbsDeclarationType;
import com.intellij.lang.ruby.rbs.psi.RbsVarTypeMember;
import com.intellij.lang.ruby.rbs.psi.RbsVariableType;
import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignature;
import com.intellij.lang.ruby.rbs.psi.stub.RbsStubBasedPsiElement;
import com.intellij.lang.ruby.rbs.psi.stub.RbsVariableDeclarationStub;
import com.intellij.lang.ruby.rbs.psi.tree.RbsElementTypesGenerated;
import com.intellij.lang.ruby.rbs.psi.tree.RbsStubElementType;
import com.intellij.lang.ruby.rbs.psi.tree.RbsTokenSets;
import com.intellij.model.Pointer;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RbsVariableDeclarationMixin extends RbsStubBasedPsiElement<RbsVariableDeclarationStub>
    implements RbsVarTypeMember {

  protected RbsVariableDeclarationMixin(@NotNull RbsVariableDeclarationStub stub,
                                        @NotNull RbsStubElementType<RbsVariableDeclarationStub, ?> nodeType) {
    super(stub, nodeType);
  }

  protected RbsVariableDeclarationMixin(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public @NotNull RbsDeclarationType getDeclarationType() {
    var stub = getGreenStub();
    if (stub != null) {
      return stub.getDeclarationType();
    }
    else {
      // Without a stub, a `self` keyword child marks a singleton declaration; if that child is
      // absent, the declaration is an instance one.
      return findChildByType(RbsElementTypesGenerated.RBS_KSELF) == null
             ? RbsDeclarationType.INSTANCE_DECLARATION
             : RbsDeclarationType.SINGLETON_DECLARATION;
    }
  }

  @Override
  public @Nullable String getName() {
    var stub = getGreenStub();
    if (stub != null) {
      return stub.getName();
    }
    else {
      // trimLeading removes every leading '@', so both "@count" and "@@count" give "count".
      // nullize with true turns an empty or blank result, such as a lone "@", into null.
      return StringUtil.nullize(StringUtil.trimLeading(getNameIdentifier().getText(), '@'), true);
    }
  }

  @Override
  public @NotNull PsiElement getNameIdentifier() {
    // Relies on the node always holding one token from the variable-name set; the other accessors
    // and the range computation all go through this token.
    return findNotNullChildByType(RbsTokenSets.RBS_VARIABLE_DECLARATION_NAMES);
  }

  @Override
  public @Nullable RbsPsiSymbolDeclaration<RbsContainerVariableSymbol> getSymbolDeclaration() {
    var containerSymbol = getContainerSymbol();
    var name = getName();
    // Both parts are required, so a declaration without a container symbol or without a usable
    // name yields null, and getSymbolDeclarations then returns an empty list.
    if (containerSymbol == null || name == null) return null;
    return new MyPsiSymbolDeclaration(this, containerSymbol, name);
  }

  @Override
  public @NotNull List<RbsPsiSymbolDeclaration<RbsContainerVariableSymbol>> getSymbolDeclarations() {
    return ContainerUtil.createMaybeSingletonList(getSymbolDeclaration());
  }

  @Override
  public @Nullable RbsTypeSignature getTypeSignature() {
    var stub = getGreenStub();
    if (stub != null) {
      return stub.getTypeSignature();
    }
    else {
      var type = getType();
      // A type subtree that contains parse errors yields null rather than a partial signature.
      if (!PsiTreeUtil.hasErrorElements(type)) {
        return type.getTypeSignature();
      }
      return null;
    }
  }

  @Override
  public @NotNull RbsVariableType getVariableType() {
    var stub = getGreenStub();
    if (stub != null) {
      return stub.getVariableType();
    }
    else {
      // Only the class-variable token selects CLASS_VARIABLE; any other name token counts as an
      // instance variable.
      return PsiUtilCore.getElementType(getNameIdentifier()) == RbsElementTypesGenerated.RBS_TCLASSVAR
             ? RbsVariableType.CLASS_VARIABLE
             : RbsVariableType.INSTANCE_VARIABLE;
    }
  }

  private static final class MyPsiSymbolDeclaration implements RbsPsiSymbolDeclaration<RbsContainerVariableSymbol> {
    private final RbsVariableDeclarationMixin myElement;
    private final RbsContainerSymbol myContainerSymbol;
    private final String myName;

    private MyPsiSymbolDeclaration(@NotNull RbsVariableDeclarationMixin element,
                                   @NotNull RbsContainerSymbol symbol,
                                   @NotNull String name) {
      myElement = element;
      myContainerSymbol = symbol;
      myName = name;
    }

    @Override
    public @NotNull Pointer<MyPsiSymbolDeclaration> createPointer() {
      var elementPointer = SmartPointerManager.createPointer(myElement);
      var containerSymbolPointer = myContainerSymbol.createPointer();
      // The name string is captured directly, while the element and the container symbol are
      // restored from their pointers. The result is null if either of them can no longer be
      // restored.
      return () -> {
        var element = elementPointer.dereference();
        var containerSymbol = containerSymbolPointer.dereference();
        if (element == null || containerSymbol == null) return null;
        return new MyPsiSymbolDeclaration(element, containerSymbol, myName);
      };
    }

    @Override
    public @NotNull PsiElement getDeclaringElement() {
      return myElement;
    }

    @Override
    public @NotNull TextRange getRangeInDeclaringElement() {
      // skip the "@" or "@@" prefix of the variable name
      var shift = myElement.getVariableType() == RbsVariableType.INSTANCE_VARIABLE ? 1 : 2;
      return myElement.getNameIdentifier().getTextRangeInParent().grown(-shift).shiftRight(shift);
    }

    @Override
    public @NotNull RbsContainerVariableSymbol getSymbol() {
      // Class-variable symbols take only the container and the name, while instance-variable
      // symbols also carry the singleton-or-instance declaration type read from the element.
      return switch (myElement.getVariableType()) {
        case CLASS_VARIABLE ->
          new RbsClassVariableSymbol(myContainerSymbol, myName);
        case INSTANCE_VARIABLE ->
          new RbsInstanceVariableSymbol(myElement.getDeclarationType(), myContainerSymbol, myName);
      };
    }
  }
}
