// Stand-in for the host: builds a file's stub tree by walking its syntax tree. Element types make no stubs here,
// so a built tree holds the file stub alone.
package com.intellij.psi.stubs;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayDeque;
import java.util.Deque;

public class DefaultStubBuilder implements com.intellij.psi.StubBuilder {
  public StubElement<?> buildStubTree(@NotNull PsiFile file) {
    StubElement<?> root = createStubForFile(file);
    new StubBuildingWalkingVisitor(this, file.getNode(), root).buildStubTree();
    return root;
  }

  /** Builds the stubs of the nodes under the root into the given parent stub, and gives that stub back. */
  protected @NotNull StubElement<?> buildStubTreeFor(@Nullable ASTNode root, @NotNull StubElement<?> parentStub) {
    new StubBuildingWalkingVisitor(this, root, parentStub).buildStubTree();
    return parentStub;
  }

  /** Whether the walk leaves out the child's subtree; none is left out here. */
  public boolean skipChildProcessingWhenBuildingStubs(@NotNull ASTNode parent, @NotNull ASTNode node) {
    return false;
  }

  protected @NotNull StubElement<?> createStubForFile(@NotNull PsiFile file) {
    return new PsiFileStubImpl<>(file);
  }

  /** Visits the nodes under the root depth-first, each with the nearest stub above it. */
  protected static class StubBuildingWalkingVisitor {
    private final Deque<Object[]> myQueue = new ArrayDeque<>();
    private final @Nullable ASTNode myRoot;
    private final StubElement<?> myRootStub;

    protected StubBuildingWalkingVisitor(@NotNull DefaultStubBuilder builder, @Nullable ASTNode root, @SuppressWarnings("rawtypes") StubElement rootStub) {
      myRoot = root;
      myRootStub = rootStub;
    }

    protected void buildStubTree() {
      if (myRoot == null) return;
      pushChildren(myRootStub, myRoot, true);
      while (!myQueue.isEmpty()) {
        Object[] next = myQueue.pop();
        visitNode((StubElement<?>)next[0], (ASTNode)next[1], (Boolean)next[2]);
      }
    }

    /** Makes the node's stub, if any, and queues its children under it. */
    protected void visitNode(@SuppressWarnings("rawtypes") StubElement parentStub, ASTNode node, boolean immediateParentStubbed) {
      StubElement<?> stub = createStub(parentStub, node, null);
      pushChildren(stub != null ? stub : parentStub, node, stub != null);
    }

    /** The node to be visited next, or null at the end. */
    protected @Nullable ASTNode peekNextElement() {
      Object[] next = myQueue.peek();
      return next == null ? null : (ASTNode)next[1];
    }

    protected @Nullable StubElement<?> createStub(@SuppressWarnings("rawtypes") StubElement parentStub, ASTNode node,
                                                  @Nullable StubElementRegistryService registryService) {
      return null;
    }

    private void pushChildren(StubElement<?> parentStub, ASTNode node, boolean stubbed) {
      Deque<Object[]> children = new ArrayDeque<>();
      for (ASTNode child = node.getFirstChildNode(); child != null; child = child.getTreeNext()) {
        children.push(new Object[]{parentStub, child, stubbed});
      }
      while (!children.isEmpty()) myQueue.push(children.pop());
    }
  }
}
