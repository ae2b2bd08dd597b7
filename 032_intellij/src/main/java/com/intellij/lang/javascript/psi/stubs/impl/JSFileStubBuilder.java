/*
 * Builds the stub tree for a file, and for JavaScript files also fills the file's cached data
 * during the same pass. `buildStubTree` creates the root stub through `createStubForFile`. If that
 * root is a `JSFileStubImpl` without cached data, the method lets every framework handler process
 * the file. It then walks the AST in document order, feeding a dialect-specific evaluator start
 * and finish events while creating child stubs. Any other file goes to the default tree builder.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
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

  /**
   * The custom walk runs only when the root is a `JSFileStubImpl` whose cached data is still null,
   * so a stub that already has data is never recomputed here.
   */
  public StubElement buildStubTree(@NotNull final PsiFile file) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Building stub for " + file.getViewProvider().getVirtualFile().getCanonicalPath());
    }
    StubElement parentStub;
    parentStub = createStubForFile(file);

    if (parentStub instanceof JSFileStubImpl && file instanceof JSFile && ((JSFileStubImpl)parentStub).getCachedData() == null) {
      JSFileCachedData
        cachedData =
        new JSFileCachedData();

      // Each registered framework handler writes into the same `cachedData` object before the
      // evaluator sees any element.
      for(FrameworkIndexingHandler handler:FrameworkIndexingHandler.EP_NAME.getExtensions()) {
        handler.processFile((JSFile)file, cachedData);
      }

      final Language language = DialectDetector.languageOfElement(file);
      // The evaluator comes from the factory for the file's detected dialect and accumulates into
      // the same `cachedData`.
      JSFileCachedDataEvaluator e = JSDialectSpecificHandlersFactory.forLanguage(language).newFileCachedDataEvaluator(cachedData);

      // The two stacks stay paired: for every AST node pushed, the stub that must become its
      // parent is pushed at the same depth.
      final Stack<StubElement> parentStubs = new Stack<>();
      final Stack<ASTNode> parentNodes = new Stack<>();
      parentNodes.push(file.getNode());

      parentStubs.push(parentStub);
      final JSFileCachedDataEvaluator evaluator = e;

      while (!parentStubs.isEmpty()) {
        StubElement stub = parentStubs.pop();
        ASTNode node = parentNodes.pop();
        IElementType nodeType = node.getElementType();

        final PsiElement element = node.getPsi();
        evaluator.startElement(element);

        // When a node creates a stub, that new stub becomes the parent for its children. Otherwise
        // the children inherit the enclosing stub, so non-stub nodes are skipped in the stub
        // hierarchy.
        if (nodeType instanceof IStubElementType && ((IStubElementType)nodeType).shouldCreateStub(node)) {
          IStubElementType type = (IStubElementType)nodeType;

          if (!(element instanceof StubBasedPsiElement)) {
            LOG.error("Non-StubBasedPsiElement requests stub creation. Stub type: " + type + ", PSI: " + element);
          }

          stub = type.createStub(element, stub);
          LOG.assertTrue(stub != null, element);
        }
        // Children are pushed from last to first, so the first child is popped first, giving a
        // pre-order, left-to-right traversal.
        ASTNode _node = node.getLastChildNode();
        while (_node != null) {
          parentNodes.push(_node);
          parentStubs.push(stub);
          _node = _node.getTreePrev();
        }
        // After a leaf, `finishElement` climbs ancestors until reaching the next node's parent.
        // For A(B(C), D), popping C finishes C, then B, and stops at A, the parent of D.
        if (node.getLastChildNode() == null) {
          evaluator.finishElement(element);
          ASTNode nextNode = parentNodes.isEmpty() ? null : parentNodes.peek();
          // a number of trailing node ups
          if (nextNode != null) {
            ASTNode nextNodeParent = nextNode.getTreeParent();
            ASTNode currentNodeParent = node.getTreeParent();
            while (currentNodeParent != null && currentNodeParent != nextNodeParent) {
              evaluator.finishElement(currentNodeParent.getPsi());
              currentNodeParent = currentNodeParent.getTreeParent();
            }
          }
        }
      }

      ((JSFileStubImpl)parentStub).setCachedData(cachedData);
      // The root stub is returned with `cachedData` attached, and its children were created during
      // the walk.
      return parentStub;
    } else {
      // Non-JavaScript files, and JavaScript stubs that already carry data, use the default tree
      // construction without the evaluator.
      return buildStubTreeFor(file.getNode(), parentStub);
    }
  }

  @NotNull
  @Override
  protected StubElement createStubForFile(@NotNull final PsiFile file) {
    // JavaScript files get a `JSFileStubImpl`, which `buildStubTree` relies on to hold the cached
    // data. Any other file gets the default file stub.
    if (file instanceof JSFile) {
      final JSFileStubImpl result = new JSFileStubImpl((JSFile)file);
      return result;
    }

    final StubElement element = super.createStubForFile(file);
    return element;
  }
}
