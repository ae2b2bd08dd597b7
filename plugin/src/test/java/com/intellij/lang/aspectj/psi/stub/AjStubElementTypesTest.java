/*
 * Checks the AspectJ stub element types for aspects and inter-type classes. A light tree built
 * with node and token feeds createStub. roundTrip then serializes the stub to bytes and reads it
 * back, and the read copy goes to indexStub through a sink that records each index key and value
 * as text. The aspect test pins how the qualified name follows the file's package and what getId
 * returns. The inter-type class test pins which name is taken from a dotted reference with type
 * arguments.
 */
package com.intellij.lang.aspectj.psi.stub;

import com.intellij.lang.LighterAST;
import com.intellij.lang.LighterASTNode;
import com.intellij.lang.LighterASTTokenNode;
import com.intellij.lang.aspectj.index.stub.AjShortClassNameIndex;
import com.intellij.lang.aspectj.index.stub.AspectJInterTypeClassIndex;
import com.intellij.lang.aspectj.parsing.AspectJElementType;
import com.intellij.lang.aspectj.psi.stub.impl.PsiAspectStubImpl;
import com.intellij.lang.aspectj.psi.stub.impl.PsiInterTypeClassStubImpl;
import com.intellij.psi.JavaTokenType;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.impl.java.stubs.PsiJavaFileStub;
import com.intellij.psi.impl.java.stubs.index.JavaStubIndexKeys;
import com.intellij.psi.impl.source.tree.JavaElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.psi.tree.IElementType;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** AspectJ stubs: aspects and inter-type classes read from the light tree, stored, read back and indexed. */
class AjStubElementTypesTest {
  /**
   * Token type for the dot that separates "a" and "Foo" in the inter-type reference of the second
   * test.
   */
  private static final IElementType DOT = new IElementType("DOT", null);

  /** A light tree built by hand: composite nodes list their children, leaves carry text. */
  private static class Tree extends LighterAST {
    /**
     * Keyed by identity, so two composite nodes of the same element type stay separate entries,
     * each with its own children.
     */
    final Map<LighterASTNode, List<LighterASTNode>> children = new IdentityHashMap<>();

    Tree() {
      // The char table is an empty anonymous implementation; tokens here return their own text and
      // never go through it.
      super(new com.intellij.util.CharTable() { });
    }

    LighterASTNode node(IElementType type, LighterASTNode... kids) {
      // The node is a lambda that only knows its type, and its children live in the map. List.of
      // copies the kids and throws on a null kid.
      LighterASTNode node = () -> type;
      children.put(node, List.of(kids));
      return node;
    }

    LighterASTNode token(IElementType type, String text) {
      // Tokens are never put in the children map, so getChildren gives them an empty list.
      return new LighterASTTokenNode() {
        @Override
        public IElementType getTokenType() {
          return type;
        }

        @Override
        public CharSequence getText() {
          return text;
        }
      };
    }

    @Override
    public List<LighterASTNode> getChildren(LighterASTNode parent) {
      // Unknown parents, tokens included, get an empty immutable list rather than null.
      return children.getOrDefault(parent, List.of());
    }
  }

  /**
   * A file stub that only supplies a package name; its stub type, parent and PSI are null and its
   * child list is empty.
   */
  private static PsiJavaFileStub fileStub(String packageName) {
    return new PsiJavaFileStub() {
      @Override
      public String getPackageName() {
        return packageName;
      }

      @Override
      public IElementType getStubType() {
        return null;
      }

      @Override
      public StubElement<?> getParentStub() {
        return null;
      }

      @Override
      public List<StubElement<?>> getChildrenStubs() {
        return List.of();
      }

      @Override
      public PsiJavaFile getPsi() {
        return null;
      }
    };
  }

  /**
   * Serializes into an in-memory buffer and deserializes from exactly those bytes with a null
   * parent stub, so the returned copy holds only what serialize wrote.
   */
  private static <S extends StubElement<?>> S roundTrip(AjStubElementType<S, ?> type, S stub) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    type.serialize(stub, new StubOutputStream(bytes));
    return type.deserialize(new StubInputStream(new ByteArrayInputStream(bytes.toByteArray())), null);
  }

  /**
   * Runs indexStub and records each occurrence as "key=value" in call order, so assertions compare
   * the exact sequence of index entries.
   */
  private static List<String> index(AjStubElementType<?, ?> type, StubElement<?> stub) {
    List<String> keys = new ArrayList<>();
    IndexSink sink = new IndexSink() {
      @Override
      public <Psi extends com.intellij.psi.PsiElement, K> void occurrence(com.intellij.psi.stubs.StubIndexKey<K, Psi> indexKey, K value) {
        keys.add(indexKey + "=" + value);
      }
    };
    // The cast drops the wildcard so indexStub accepts the stub as a plain StubElement; being
    // unchecked, it tests nothing at run time.
    @SuppressWarnings("unchecked") AjStubElementType<StubElement<?>, ?> raw = (AjStubElementType<StubElement<?>, ?>)type;
    raw.indexStub(stub, sink);
    return keys;
  }

  @Test
  void aspectsAreStoredAndIndexedByShortAndQualifiedName() throws IOException {
    AjAspectElementType type = AspectJElementType.ASPECT;
    Tree tree = new Tree();
    // The aspect node holds a modifier list and then the identifier token "Tracing", which the
    // test expects to become the name.
    LighterASTNode aspect = tree.node(type, tree.node(JavaElementType.MODIFIER_LIST), tree.token(JavaTokenType.IDENTIFIER, "Tracing"));

    // The qualified name joins package and name with a dot. "a.b" gives "a.b.Tracing", an empty
    // package gives just "Tracing", and no file stub at all gives null.
    PsiAspectStub stub = type.createStub(tree, aspect, fileStub("a.b"));
    assertEquals("a.b.Tracing", stub.getQualifiedName());
    assertEquals("Tracing", type.createStub(tree, aspect, fileStub("")).getQualifiedName());
    assertNull(type.createStub(tree, aspect, null).getQualifiedName());

    PsiAspectStub read = roundTrip(type, stub);
    assertEquals("Tracing", read.getName());
    assertEquals("a.b.Tracing", read.getQualifiedName());
    // Flags are compared through PsiAspectStubImpl and must come back from the round trip
    // unchanged.
    assertEquals(((PsiAspectStubImpl)stub).getFlags(), ((PsiAspectStubImpl)read).getFlags());
    // An aspect yields two entries in this order. First comes its short name. Then comes the
    // String hashCode of "a.b.Tracing" under the fully qualified name key, not the name itself.
    assertEquals(List.of(JavaStubIndexKeys.CLASS_SHORT_NAMES + "=Tracing", JavaStubIndexKeys.CLASS_FQN + "=" + "a.b.Tracing".hashCode()),
                 index(type, read));
    assertEquals("Tracing", type.getId(read));
    // A stub built with all-null fields and zero flags has no name, and getId then gives "ASPECT".
    assertEquals("ASPECT", type.getId(new PsiAspectStubImpl(null, null, null, (byte)0)));
  }

  @Test
  void interTypeClassesAreIndexedByTheShortNameOfTheirTargetClass() throws IOException {
    AjClassElementType type = AspectJElementType.INTER_TYPE_CLASS;
    Tree tree = new Tree();
    // The reference reads "a.Foo<T>": two identifiers around a dot, then a type argument list
    // holding its own identifier "T".
    LighterASTNode reference = tree.node(AspectJElementType.INTER_TYPE_REFERENCE,
                                         tree.token(JavaTokenType.IDENTIFIER, "a"), tree.token(DOT, "."), tree.token(JavaTokenType.IDENTIFIER, "Foo"),
                                         tree.node(JavaElementType.REFERENCE_PARAMETER_LIST, tree.token(JavaTokenType.IDENTIFIER, "T")));
    LighterASTNode itd = tree.node(type, reference, tree.token(JavaTokenType.IDENTIFIER, "Inner"));

    // The stub is created with no file stub and checked only after the serialize and read round
    // trip.
    PsiInterTypeClassStub read = roundTrip(type, type.createStub(tree, itd, null));
    // getClassName keeps just the short target name "Foo", neither the qualifier "a" nor the type
    // argument "T".
    assertEquals("Foo", read.getClassName());
    assertEquals("Inner", read.getName());
    // Three entries in this order: the Java short class name key for "Inner", then the AspectJ
    // short name key for "Inner", then the inter-type key for the target "Foo".
    assertEquals(List.of(JavaStubIndexKeys.CLASS_SHORT_NAMES + "=Inner", AjShortClassNameIndex.KEY + "=Inner",
                         AspectJInterTypeClassIndex.KEY + "=Foo"), index(type, read));
    // A stub with no name and no target class name produces no index entries at all.
    assertEquals(List.of(), index(type, new PsiInterTypeClassStubImpl(null, null, null, (byte)0)));
  }
}
