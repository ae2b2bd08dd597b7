/*
 * Implements the PSI element for an RBS constant declaration, working out its qualified name,
 * symbol declaration, namespace references and type signature. Name and type are read from the
 * green stub when one is present, otherwise from the parsed children. The name comes from the
 * class name if there is one, else from the namespace text plus the identifier, and is then joined
 * onto the nearest enclosing container's name. The nested declaration class ties the resulting
 * constant symbol back to this element for range lookup, pointers and renaming.
 */
package com.intellij.lang.ruby.rbs.psi.mixin;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ruby.rbs.completion.RbsQualifiedNameCompletionTarget;
import com.intellij.lang.ruby.rbs.model.impl.RbsConstantSymbol;
import com.intellij.lang.ruby.rbs.model.psi.RbsPrimaryDeclarationFileUpdater;
import com.intellij.lang.ruby.rbs.model.psi.RbsPsiSymbolDeclaration;
import com.intellij.lang.ruby.rbs.model.psi.RbsQualifiedNameSymbolReference;
import com.intellij.lang.ruby.rbs.model.usages.RbsUsageTypes;
import com.intellij.lang.ruby.rbs.psi.RbsClassName;
import com.intellij.lang.ruby.rbs.psi.RbsConstDecl;
import com.intellij.lang.ruby.rbs.psi.RbsContainerDeclarationElement;
import com.intellij.lang.ruby.rbs.psi.RbsNamespace;
import com.intellij.lang.ruby.rbs.psi.RbsPsiFile;
import com.intellij.lang.ruby.rbs.psi.RbsType;
import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignature;
import com.intellij.lang.ruby.rbs.psi.stub.RbsConstDeclarationStub;
import com.intellij.lang.ruby.rbs.psi.stub.RbsStubBasedPsiElement;
import com.intellij.lang.ruby.rbs.psi.tree.RbsElementTypesGenerated;
import com.intellij.lang.ruby.rbs.psi.tree.RbsStubElementType;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.model.Pointer;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.rename.api.RenameUsage;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.model.usages.PsiUsageFactory;
import org.jetbrains.plugins.ruby.utils.NamingConventions;

public abstract class RbsConstDeclarationMixin extends RbsStubBasedPsiElement<RbsConstDeclarationStub> implements RbsConstDecl {

  public RbsConstDeclarationMixin(@NotNull RbsConstDeclarationStub stub, @NotNull RbsStubElementType<RbsConstDeclarationStub, ?> nodeType) {
    super(stub, nodeType);
  }

  public RbsConstDeclarationMixin(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public @NotNull Fqn getFqn() {
    // A bound stub already stores the name, so the children are only inspected when there is no
    // stub.
    RbsConstDeclarationStub stub = getGreenStub();
    if (stub != null) {
      return stub.getFqn();
    }
    RbsClassName className = getClassName();
    // Without a class name, the name is built from the namespace text and the identifier without its trailing ':'
    String name = className != null ? className.getStrippedText() :
      Optional.ofNullable(getNameIdentifier()).map(PsiElement::getText)
        .map(it -> StringUtil.notNullize(ObjectUtils.doIfNotNull(getNamespace(), PsiElement::getText)) + StringUtil.trimEnd(it, ":")).orElse(null);
    // An empty or missing name yields Fqn.INVALID, which getSymbolDeclaration turns into no
    // declaration at all.
    if (name == null || name.isEmpty()) {
      return Fqn.INVALID;
    }
    // Only the nearest container declaration is consulted, since its own getFqn already includes
    // any outer containers; at top level the bare name is used.
    var parent = PsiTreeUtil.getParentOfType(this, RbsContainerDeclarationElement.class);
    return parent != null ? Fqn.concat(parent.getFqn(), name) : Fqn.of(name);
  }

  @Override
  public @Nullable PsiElement getNameIdentifier() {
    RbsClassName className = getClassName();
    // Without a class name the identifier is the child of the RBS_TUKEYWORD token type, whose text
    // may end in ':'; that colon is stripped wherever the text is used as a name.
    return className != null ? className.getNameIdentifier() : findChildByType(RbsElementTypesGenerated.RBS_TUKEYWORD);
  }

  @Override
  public @Nullable RbsPsiSymbolDeclaration<RbsConstantSymbol> getSymbolDeclaration() {
    Fqn fqn = getFqn();
    return fqn == Fqn.INVALID ? null : new MyPsiSymbolDeclaration(this, fqn);
  }

  @Override
  public @NotNull List<RbsPsiSymbolDeclaration<RbsConstantSymbol>> getSymbolDeclarations() {
    // Holds zero or one entry, empty exactly when the name is invalid.
    return ContainerUtil.createMaybeSingletonList(getSymbolDeclaration());
  }

  @Override
  public @NotNull List<RbsQualifiedNameSymbolReference> getSymbolReferences() {
    RbsClassName className = getClassName();
    // The qualifier is taken from the class name when present so that both declaration forms
    // resolve their namespace the same way.
    RbsNamespace namespace = className != null ? className.getNamespace() : getNamespace();
    // An unqualified constant refers to no other constant, so it has no references.
    if (namespace == null) return Collections.emptyList();
    return RbsQualifiedNameSymbolReference.createReferencesFor(
      this,
      namespace,
      RbsUsageTypes.USAGE_TYPE_NESTED_CONSTANT_ACCESS,
      EnumSet.noneOf(RbsQualifiedNameCompletionTarget.class)
    );
  }

  @Override
  public @Nullable RbsTypeSignature getTypeSignature() {
    RbsConstDeclarationStub stub = getGreenStub();
    if (stub != null) {
      return stub.getTypeSignature();
    }
    RbsType type = getType();
    // A type containing parse errors gives a null signature rather than a partial one.
    boolean hasErrors = PsiTreeUtil.hasErrorElements(type);
    return hasErrors ? null : type.getTypeSignature();
  }

  /**
   * Binds one constant declaration element to the qualified name computed when it was created.
   */
  private static final class MyPsiSymbolDeclaration implements RbsPsiSymbolDeclaration<RbsConstantSymbol> {

    private final RbsConstDeclarationMixin myElement;
    private final Fqn myFqn;

    private MyPsiSymbolDeclaration(@NotNull RbsConstDeclarationMixin element, @NotNull Fqn fqn) {
      myElement = element;
      myFqn = fqn;
    }

    @Override
    public @NotNull Pointer<MyPsiSymbolDeclaration> createPointer() {
      // The restored pointer rebuilds the declaration around the recovered element but keeps the
      // captured name instead of recomputing it.
      return Pointer.delegatingPointer(
        SmartPointerManager.createPointer(myElement),
        element -> new MyPsiSymbolDeclaration(element, myFqn)
      );
    }

    @Override
    public @NotNull PsiElement getDeclaringElement() {
      return myElement;
    }

    @Override
    public @NotNull TextRange getRangeInDeclaringElement() {
      PsiElement identifier = myElement.getNameIdentifier();
      if (identifier == null) return TextRange.EMPTY_RANGE;
      // The trailing ':' is excluded from the length, so an identifier "FOO:" yields a range of
      // length 3.
      return TextRange.from(identifier.getStartOffsetInParent(), StringUtil.trimEnd(identifier.getText(), ":").length());
    }

    @Override
    public @NotNull RenameUsage getRenameUsage() {
      PsiFile file = myElement.getContainingFile();
      // When this constant is the file's primary declaration, renaming also updates the file, with
      // its name converted to underscore case.
      if (file instanceof RbsPsiFile rbsPsiFile &&
          myElement.equals(rbsPsiFile.getPrimaryDeclaration())
      ) {
        return PsiUsageFactory.renamableUsage(getUsage(), new RbsPrimaryDeclarationFileUpdater(
          Function.identity(),
          NamingConventions::toUnderscoreCase
        ));
      }
      return RbsPsiSymbolDeclaration.super.getRenameUsage();
    }

    @Override
    public @NotNull RbsConstantSymbol getSymbol() {
      // A new symbol is built on each call from the stored name.
      return new RbsConstantSymbol(myFqn);
    }
  }
}
