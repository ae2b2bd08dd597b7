/*
 * Builds the stub tree for a JavaScript file and, in the same pass, gathers its JSFileCachedData.
 * Framework handlers see the file first. A dialect-specific evaluator is then told when each AST
 * node starts and finishes, while stubs are created for nodes whose element type asks for one. The
 * filled data is stored on the file stub before it is returned. Other files, and file stubs that
 * already carry cached data, take the default path with no evaluator.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.index.JSFileCachedDataEvaluator;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.stubs.DefaultStubBuilder;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.containers.Stack;

import org.jetbrains.annotations.NotNull;

public class JSFileStubBuilder extends DefaultStubBuilder {

  private static final Logger LOG = Logger.getInstance("#com.intellij.lang.javascript.psi.stubs.impl.JSFileStubBuilder");

  /* Builds the stub tree while feeding every element to the file's cached data evaluator */
  @Override
  public StubElement buildStubTree(@NotNull final PsiFile file) {
    StubElement parentStub = createStubForFile(file);
    // Runs only when the new file stub has no data yet, since JSFileStubImpl's constructor may
    // already have taken it from the file.
    if (parentStub instanceof JSFileStubImpl && file instanceof JSFile && ((JSFileStubImpl)parentStub).getCachedData() == null) {
      JSFileCachedData cachedData = new JSFileCachedData();
      // Every registered framework handler writes into the same cachedData before the tree walk
      // starts.
      for (FrameworkIndexingHandler handler : FrameworkIndexingHandler.EP_NAME.getExtensions()) {
        handler.processFile((JSFile)file, cachedData);
      }

      ASTNode childNode;
      JSFileCachedDataEvaluator evaluator =
        JSDialectSpecificHandlersFactory.forLanguage(DialectDetector.languageOfElement(file)).newFileCachedDataEvaluator(cachedData);
      // The two stacks move in step: each queued node is paired with the stub that will parent its
      // children, giving an iterative depth-first walk with no recursion.
      Stack<StubElement> parentStubs = new Stack<>();
      Stack<ASTNode> parentNodes = new Stack<>();
      parentNodes.push(file.getNode());
      parentStubs.push(parentStub);
      while (!parentStubs.isEmpty()) {
        StubElement stub = parentStubs.pop();
        ASTNode node = parentNodes.pop();
        final IElementType nodeType = node.getElementType();
        final PsiElement element = node.getPsi();
        evaluator.startElement(element);
        if (nodeType instanceof IStubElementType) {
          IStubElementType type = (IStubElementType)nodeType;
          // When a stub is created, it replaces the inherited one so this node's children attach
          // under it; otherwise they inherit the enclosing stub.
          if (type.shouldCreateStub(node)) {
            if (!(element instanceof StubBasedPsiElement)) {
              // Only logged: createStub still runs for this element.
              LOG.error("Non-StubBasedPsiElement requests stub creation. Stub type: " + type + ", PSI: " + element);
            }
            @SuppressWarnings("unchecked") StubElement s = type.createStub(element, stub);
            stub = s;
            LOG.assertTrue(stub != null, element);
          }
        }

        final ASTNode lastChildNode = node.getLastChildNode();
        childNode = lastChildNode;
        // Children are pushed last to first, so the first child is popped next and nodes are
        // visited in document order.
        while (childNode != null) {
          parentNodes.push(childNode);
          parentStubs.push(stub);
          childNode = childNode.getTreePrev();
        }

        // A leaf is finished at once; since the next queued node is a sibling of this node or of
        // an ancestor, every ancestor below that node's parent is finished too. Example: A holds B
        // and C, B holds leaf x; after x the next node is C with parent A, so x and then B are
        // finished, but not A.
        if (lastChildNode == null) {
          evaluator.finishElement(element);
          ASTNode nextNode = parentNodes.isEmpty() ? null : parentNodes.peek();
          if (nextNode != null) {
            ASTNode nextNodeParent = nextNode.getTreeParent();
            childNode = node.getTreeParent();
            while (childNode != null && childNode != nextNodeParent) {
              evaluator.finishElement(childNode.getPsi());
              childNode = childNode.getTreeParent();
            }
          }
        }
      }
      ((JSFileStubImpl)parentStub).setCachedData(cachedData);
      return parentStub;
    }
    // Default path: stubs are built without gathering cached data.
    return buildStubTreeFor(file.getNode(), parentStub);
  }

  @NotNull
  @Override
  protected StubElement createStubForFile(@NotNull final PsiFile file) {
    if (file instanceof JSFile) {
      return new JSFileStubImpl((JSFile)file);
    }

    return super.createStubForFile(file);
  }
}
