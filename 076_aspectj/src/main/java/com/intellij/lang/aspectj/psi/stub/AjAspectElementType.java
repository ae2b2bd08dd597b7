/*
 * Stub element type for aspect declarations. createStub reads the aspect's light syntax tree for
 * its name and deprecation markers, and derives a qualified name from the parent stub. serialize
 * and deserialize store those three values in a fixed order. indexStub files the aspect under the
 * same class short-name and qualified-name keys that Java classes use.
 */
package com.intellij.lang.aspectj.psi.stub;

import com.intellij.lang.ASTNode;
import com.intellij.lang.LighterAST;
import com.intellij.lang.LighterASTNode;
import com.intellij.lang.aspectj.psi.PsiAspect;
import com.intellij.lang.aspectj.psi.impl.PsiAspectImpl;
import com.intellij.lang.aspectj.psi.stub.impl.PsiAspectStubImpl;
import com.intellij.lang.aspectj.psi.stub.impl.StubBaseWithFlags;
import com.intellij.lang.aspectj.psi.tree.AspectElement;
import com.intellij.psi.JavaTokenType;
import com.intellij.psi.impl.cache.RecordUtil;
import com.intellij.psi.impl.java.stubs.PsiClassStub;
import com.intellij.psi.impl.java.stubs.PsiJavaFileStub;
import com.intellij.psi.impl.java.stubs.index.JavaStubIndexKeys;
import com.intellij.psi.impl.source.tree.JavaDocElementType;
import com.intellij.psi.impl.source.tree.JavaElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.io.StringRef;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class AjAspectElementType extends AjStubElementType<PsiAspectStub, PsiAspect> {

  public AjAspectElementType() {
    super("ASPECT");
  }

  @NotNull
  public ASTNode createCompositeNode() {
    return new AspectElement();
  }

  /**
   * There are two ways to build the PSI: from a stored stub without parsing, or from a parsed
   * node.
   */
  @Override
  public PsiAspect createPsi(@NotNull final PsiAspectStub stub) {
    return new PsiAspectImpl(stub);
  }

  @Override
  public PsiAspect createPsi(final ASTNode node) {
    return new PsiAspectImpl(node);
  }

  @Override
  public PsiAspectStub createStub(final LighterAST tree, final LighterASTNode node, final StubElement parentStub) {
    boolean isDeprecatedByComment = false;
    boolean hasDeprecatedAnnotation = false;
    String fqn = null;
    String shortName = null;

    // Only direct children are scanned; if a kind of child appears more than once, the last one
    // seen wins.
    for (final LighterASTNode child : tree.getChildren(node)) {
      final IElementType type = child.getTokenType();
      if (type == JavaDocElementType.DOC_COMMENT) {
        isDeprecatedByComment = RecordUtil.isDeprecatedByDocComment(tree, child);
      } else if (type == JavaElementType.MODIFIER_LIST) {
        hasDeprecatedAnnotation = RecordUtil.isDeprecatedByAnnotation(tree, child);
      } else if (type == JavaTokenType.IDENTIFIER) {
        shortName = RecordUtil.intern(tree.getCharTable(), child);
      }
    }

    // Example: short name Tracer in package com.acme gives com.acme.Tracer, and in the default
    // package just Tracer. Inside class com.acme.Outer it gives com.acme.Outer.Tracer. An outer
    // class without a qualified name, or any other kind of parent, leaves fqn null.
    if (shortName != null) {
      if (parentStub instanceof PsiJavaFileStub) {
        final String pkgName = ((PsiJavaFileStub)parentStub).getPackageName();
        fqn = pkgName.length() > 0 ? pkgName + '.' + shortName : shortName;
      } else if (parentStub instanceof PsiClassStub) {
        final String parentFqn = ((PsiClassStub)parentStub).getQualifiedName();
        fqn = parentFqn != null ? parentFqn + '.' + shortName : null;
      }
    }

    // Both deprecation markers travel as one packed byte, which serialize writes and deserialize
    // reads back as is.
    final byte flags = StubBaseWithFlags.pack(isDeprecatedByComment, hasDeprecatedAnnotation);
    return new PsiAspectStubImpl(parentStub, shortName, fqn, flags);
  }

  @Override
  public void serialize(@NotNull final PsiAspectStub stub, @NotNull final StubOutputStream dataStream) throws IOException {
    // Field order must match deserialize: short name, qualified name, then the flag byte. The cast
    // assumes every stub of this type is a PsiAspectStubImpl.
    dataStream.writeName(stub.getName());
    dataStream.writeName(stub.getQualifiedName());
    dataStream.writeByte(((PsiAspectStubImpl)stub).getFlags());
  }

  @Override
  @NotNull
  public PsiAspectStub deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    final StringRef shortName = dataStream.readName();
    final StringRef fqName = dataStream.readName();
    final byte flags = dataStream.readByte();
    return new PsiAspectStubImpl(parentStub, StringRef.toString(shortName), StringRef.toString(fqName), flags);
  }

  @Override
  public void indexStub(@NotNull final PsiAspectStub stub, @NotNull final IndexSink sink) {
    final String shortName = stub.getName();
    if (shortName != null) {
      sink.occurrence(JavaStubIndexKeys.CLASS_SHORT_NAMES, shortName);
    }

    final String fqn = stub.getQualifiedName();
    if (fqn != null) {
      // The qualified-name index is keyed by the string's hash code, not by the string itself.
      sink.occurrence(JavaStubIndexKeys.CLASS_FQN, fqn.hashCode());
    }
  }

  @Override
  public String getId(final PsiAspectStub stub) {
    // An aspect with no identifier falls back to the inherited id.
    final String shortName = stub.getName();
    if (shortName != null) {
      return shortName;
    }

    return super.getId(stub);
  }
}
