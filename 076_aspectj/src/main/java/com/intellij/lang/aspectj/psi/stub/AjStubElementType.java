package com.intellij.lang.aspectj.psi.stub;

import com.intellij.lang.ASTNode;
import com.intellij.lang.LighterAST;
import com.intellij.lang.LighterASTNode;
import com.intellij.lang.aspectj.AspectJLanguage;
import com.intellij.psi.JavaTokenType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.cache.RecordUtil;
import com.intellij.psi.impl.source.tree.JavaElementType;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;

/**
 * Base of the AspectJ stub element types: a stub is built from the light tree, written to and read
 * from the stub stream, and indexed.
 */
public abstract class AjStubElementType<S extends StubElement<?>, P extends PsiElement> extends IStubElementType<S, P> {
  protected AjStubElementType(@NotNull String debugName) {
    super(debugName, AspectJLanguage.INSTANCE);
  }

  public abstract P createPsi(@NotNull S stub);

  public abstract P createPsi(ASTNode node);

  public abstract S createStub(LighterAST tree, LighterASTNode node, StubElement parentStub);

  public abstract void serialize(@NotNull S stub, @NotNull StubOutputStream dataStream) throws IOException;

  @NotNull
  public abstract S deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException;

  public abstract void indexStub(@NotNull S stub, @NotNull IndexSink sink);

  /**
   * The id of a stub; by default the name of its element type.
   */
  public String getId(S stub) {
    return getDebugName();
  }

  /**
   * The short name of the class an inter-type reference names: its last identifier, type arguments
   * left out ("a.b.Foo&lt;T&gt;" gives "Foo"). Null when it has none.
   */
  @Nullable
  protected static String getReferencedClassName(@NotNull LighterAST tree, @NotNull LighterASTNode reference) {
    String name = null;
    for (LighterASTNode child : tree.getChildren(reference)) {
      final IElementType type = child.getTokenType();
      if (type == JavaTokenType.IDENTIFIER) {
        name = RecordUtil.intern(tree.getCharTable(), child);
      }
      else if (type != JavaElementType.REFERENCE_PARAMETER_LIST) {
        final String inner = getReferencedClassName(tree, child);
        if (inner != null) {
          name = inner;
        }
      }
    }
    return name;
  }
}
