/*
 * Represents a parsed RBS file and finds the declaration the file is mainly about by comparing
 * declaration names with the file name. Declarations come from the stub tree when one is held, or
 * from a visit of the full PSI tree. The last match wins.
 */
package com.intellij.lang.ruby.rbs.psi;

import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.lang.ruby.rbs.RbsFileType;
import com.intellij.lang.ruby.rbs.RbsLanguage;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.utils.NamingConventions;

public class RbsPsiFile extends PsiFileBase {

  public RbsPsiFile(@NotNull final FileViewProvider viewProvider) {
    super(viewProvider, RbsLanguage.getInstance());
  }

  @Override
  public @NotNull FileType getFileType() {
    return RbsFileType.INSTANCE;
  }

  @Nullable
  public RbsQualifiedNameDeclarationElement getPrimaryDeclaration() {
    // The file name without its extension is the key to match, e.g. foo_bar for foo_bar.rbs. A
    // blank key means no declaration can match.
    var result = FileUtilRt.getNameWithoutExtension(getName());
    if (result.isBlank()) {
      return null;
    }
    // Walking a held stub tree avoids visiting the PSI tree, and both paths collect every
    // qualified-name declaration in the file.
    var stub = getGreenStub();
    final var declarations = stub != null
                             ? getQualifiedNameDeclarations(stub)
                             : getQualifiedNameDeclarations(this);
    // The last declaration whose name matches the file name; interface names lose their leading character
    return ContainerUtil.findLast(declarations, declaration -> {
      final Fqn fqn = declaration.getFqn().split();
      final var name = fqn.getName().substring(declaration instanceof RbsInterfaceDeclaration ? 1 : 0);
      // Type declarations are compared by their name unchanged, while all other declarations are
      // first converted to underscore case.
      return result.equals(declaration instanceof RbsTypeDeclaration ? name : NamingConventions.toUnderscoreCase(name));
    });
  }

  @NotNull
  private static List<RbsQualifiedNameDeclarationElement> getQualifiedNameDeclarations(@NotNull final StubElement<?> stub) {
    final var declarations = new ArrayList<RbsQualifiedNameDeclarationElement>();
    // A stub's own declaration is added before its children's, so findLast prefers declarations
    // that come later or deeper in the tree.
    if (stub.getPsi() instanceof RbsQualifiedNameDeclarationElement declaration) {
      declarations.add(declaration);
    }
    for (var childStub : stub.getChildrenStubs()) {
      declarations.addAll(getQualifiedNameDeclarations(childStub));
    }
    // Each level returns a read-only list, and its caller copies it with addAll, so only the
    // top-level list reaches getPrimaryDeclaration.
    return Collections.unmodifiableList(declarations);
  }

  @NotNull
  private static List<RbsQualifiedNameDeclarationElement> getQualifiedNameDeclarations(@NotNull final PsiElement root) {
    var declarations = new ArrayList<RbsQualifiedNameDeclarationElement>();
    root.accept(new RbsPsiRecursiveVisitor() {

      @Override
      public void visitElement(@NotNull PsiElement element) {
        super.visitElement(element);
        if (element instanceof RbsQualifiedNameDeclarationElement declaration) {
          declarations.add(declaration);
        }
      }
    });
    return Collections.unmodifiableList(declarations);
  }
}
