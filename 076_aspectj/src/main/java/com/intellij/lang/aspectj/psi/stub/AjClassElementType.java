/*
 * Stub element type for inter-type class declarations. createStub records the declared short name,
 * the name taken from the inter-type reference child, and the deprecation markers. serialize and
 * deserialize round-trip those values. indexStub files the short name under both the Java and the
 * AspectJ short-name keys, and the referenced name under the inter-type class key, so these
 * declarations can be looked up by referenced class name.
 */
package com.intellij.lang.aspectj.psi.stub;

import com.intellij.lang.ASTNode;
import com.intellij.lang.LighterAST;
import com.intellij.lang.LighterASTNode;
import com.intellij.lang.aspectj.index.stub.AjShortClassNameIndex;
import com.intellij.lang.aspectj.index.stub.AspectJInterTypeClassIndex;
import com.intellij.lang.aspectj.parsing.AspectJElementType;
import com.intellij.lang.aspectj.psi.PsiInterTypeClass;
import com.intellij.lang.aspectj.psi.impl.PsiInterTypeClassImpl;
import com.intellij.lang.aspectj.psi.stub.impl.PsiInterTypeClassStubImpl;
import com.intellij.lang.aspectj.psi.stub.impl.StubBaseWithFlags;
import com.intellij.lang.aspectj.psi.tree.InterTypeClassElement;
import com.intellij.psi.JavaTokenType;
import com.intellij.psi.impl.cache.RecordUtil;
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

public class AjClassElementType extends AjStubElementType<PsiInterTypeClassStub, PsiInterTypeClass> {

  public AjClassElementType() {
    super("INTER_TYPE_CLASS");
  }

  @NotNull
  public ASTNode createCompositeNode() {
    return new InterTypeClassElement();
  }

  @Override
  public PsiInterTypeClass createPsi(@NotNull final PsiInterTypeClassStub stub) {
    return new PsiInterTypeClassImpl(stub);
  }

  @Override
  public PsiInterTypeClass createPsi(final ASTNode node) {
    return new PsiInterTypeClassImpl(node);
  }

  @Override
  public PsiInterTypeClassStub createStub(final LighterAST tree, final LighterASTNode node, final StubElement parentStub) {
    boolean isDeprecatedByComment = false;
    boolean hasDeprecatedAnnotation = false;
    String referenceName = null;
    String shortName = null;

    // Unlike the aspect type, no qualified name is derived. If a kind of child repeats, the last
    // value seen is kept.
    for (final LighterASTNode child : tree.getChildren(node)) {
      final IElementType type = child.getTokenType();
      if (type == JavaDocElementType.DOC_COMMENT) {
        isDeprecatedByComment = RecordUtil.isDeprecatedByDocComment(tree, child);
      } else if (type == JavaElementType.MODIFIER_LIST) {
        hasDeprecatedAnnotation = RecordUtil.isDeprecatedByAnnotation(tree, child);
      } else if (type == AspectJElementType.INTER_TYPE_REFERENCE) {
        // getReferencedClassName is given the light tree and node, so the name is read without
        // going through PSI.
        referenceName = getReferencedClassName(tree, child);
      } else if (type == JavaTokenType.IDENTIFIER) {
        shortName = RecordUtil.intern(tree.getCharTable(), child);
      }
    }

    final byte flags = StubBaseWithFlags.pack(isDeprecatedByComment, hasDeprecatedAnnotation);
    // Constructor arguments come in the order reference name, short name, flags, which is the same
    // order serialize writes.
    return new PsiInterTypeClassStubImpl(parentStub, referenceName, shortName, flags);
  }

  @Override
  public void serialize(@NotNull final PsiInterTypeClassStub stub, @NotNull final StubOutputStream dataStream) throws IOException {
    // Written as referenced name, short name, then the flag byte. deserialize must read in exactly
    // this order, which differs from the aspect type's name-first layout.
    dataStream.writeName(stub.getClassName());
    dataStream.writeName(stub.getName());
    dataStream.writeByte(((PsiInterTypeClassStubImpl)stub).getFlags());
  }

  @Override
  @NotNull
  public PsiInterTypeClassStub deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    final StringRef referenceName = dataStream.readName();
    final StringRef shortName = dataStream.readName();
    final byte flags = dataStream.readByte();
    return new PsiInterTypeClassStubImpl(parentStub, StringRef.toString(referenceName), StringRef.toString(shortName), flags);
  }

  @Override
  public void indexStub(@NotNull final PsiInterTypeClassStub stub, @NotNull final IndexSink sink) {
    final String shortName = stub.getName();
    if (shortName != null) {
      sink.occurrence(JavaStubIndexKeys.CLASS_SHORT_NAMES, shortName);
      // Nothing is written to the qualified-name index, since this stub carries no qualified name.
      sink.occurrence(AjShortClassNameIndex.KEY, shortName);
    }

    final String referenceName = stub.getClassName();
    if (referenceName != null) {
      // Entries are keyed by the referenced name exactly as stored in the stub, so a lookup must
      // use that same form.
      sink.occurrence(AspectJInterTypeClassIndex.KEY, referenceName);
    }
  }

  @Override
  public String getId(final PsiInterTypeClassStub stub) {
    // Falls back to the inherited id only when no identifier child was found.
    final String shortName = stub.getName();
    if (shortName != null) {
      return shortName;
    }

    return super.getId(stub);
  }
}
