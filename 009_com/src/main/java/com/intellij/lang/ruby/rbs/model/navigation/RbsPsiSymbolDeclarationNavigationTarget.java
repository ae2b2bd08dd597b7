/*
 * Wraps one RBS PSI symbol declaration as a navigation target that can be shown in a list, opened
 * in an editor and referenced by a text link. Location and presentation are computed once in the
 * constructor, while file, offset, project and symbol are read from the declaration on each call.
 * Equality compares the declaring element and the symbol. The pointer delegates to the
 * declaration's own pointer and builds a new target from the restored declaration.
 */
package com.intellij.lang.ruby.rbs.model.navigation;

import com.intellij.lang.ruby.rbs.model.psi.RbsPsiSymbolDeclaration;
import com.intellij.model.Pointer;
import com.intellij.model.Symbol;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.platform.backend.presentation.TargetPresentation;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiUtilCore;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.model.navigation.LinkableNavigationTarget;
import org.jetbrains.plugins.ruby.model.navigation.TargetLocation;
import org.jetbrains.plugins.ruby.model.navigation.TargetPresentationUtil;

public final class RbsPsiSymbolDeclarationNavigationTarget implements LinkableNavigationTarget {
  private final RbsPsiSymbolDeclaration<?> myDeclaration;
  private final TargetLocation myLocation;
  private final TargetPresentation myPresentation;

  public RbsPsiSymbolDeclarationNavigationTarget(@NotNull RbsPsiSymbolDeclaration<?> declaration) {
    myDeclaration = declaration;
    // Location and presentation are computed eagerly here, so location() and presentation() only
    // return stored values.
    myLocation = TargetLocation.fromElement(declaration.getDeclaringElement());
    myPresentation = TargetPresentationUtil.createTargetPresentation(declaration);
  }

  @Override
  public @NotNull Pointer<RbsPsiSymbolDeclarationNavigationTarget> createPointer() {
    Pointer<? extends RbsPsiSymbolDeclaration<? extends Symbol>> declarationPointer = myDeclaration.createPointer();
    // The restored target is built by the public constructor, so its location and presentation are
    // recomputed from the restored declaration.
    return Pointer.delegatingPointer(declarationPointer, RbsPsiSymbolDeclarationNavigationTarget::new);
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    if (this == obj) return true;
    if (obj == null || !getClass().equals(obj.getClass())) return false;
    RbsPsiSymbolDeclarationNavigationTarget other = (RbsPsiSymbolDeclarationNavigationTarget)obj;
    return getElement().equals(other.getElement()) &&
           getSymbol().equals(other.getSymbol());
  }

  @Override
  public @NotNull String getLink() {
    // Uses the file path and the absolute start offset; a file at /p/a.rbs with offset 42 yields
    // "#navigation//p/a.rbs:42".
    return String.format("#navigation/%s:%d", getFile().getPath(), getOffset());
  }

  @Override
  public @NotNull Navigatable getNavigatable() {
    // Opens the declaring file with the caret at the declaration's absolute start offset.
    return new OpenFileDescriptor(getProject(), getFile(), getOffset());
  }

  @Override
  public int hashCode() {
    // Combines the same two values that equals compares, keeping hashCode consistent with it.
    return getElement().hashCode() * 31 + getSymbol().hashCode();
  }

  @Override
  public @NotNull TargetLocation location() {
    return myLocation;
  }

  @Override
  public @NotNull TargetPresentation presentation() {
    return myPresentation;
  }

  private @NotNull PsiElement getElement() {
    return myDeclaration.getDeclaringElement();
  }

  private @NotNull VirtualFile getFile() {
    // Throws a NullPointerException when the declaring element has no virtual file, so getLink and
    // getNavigatable fail in that case.
    return Objects.requireNonNull(PsiUtilCore.getVirtualFile(myDeclaration.getDeclaringElement()));
  }

  private int getOffset() {
    // The absolute range gives an offset within the file, not within the declaring element, which
    // is what OpenFileDescriptor and the link expect.
    return myDeclaration.getAbsoluteRange().getStartOffset();
  }

  private @NotNull Project getProject() {
    return myDeclaration.getDeclaringElement().getProject();
  }

  private @NotNull Symbol getSymbol() {
    return myDeclaration.getSymbol();
  }
}
