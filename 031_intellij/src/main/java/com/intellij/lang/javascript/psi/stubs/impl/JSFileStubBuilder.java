/*
 * Builds the stub tree for a PSI file and, for JS files, fills a per-file cached data object
 * during the same walk. The whole build sits between paired start and finish calls on
 * StubBuildCachedValuesManager, and its timing is logged at debug level. For a JSFile whose stub
 * has no cached data yet, framework indexing handlers process the file first, then a walking
 * visitor builds stubs while feeding elements to a dialect-specific evaluator in start/finish
 * pairs. Each visitor records every created stub against its PSI element and collects stub-based
 * expression types from type holders, then resolves them against that map after the walk.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.index.JSFileCachedDataEvaluator;
import com.intellij.lang.javascript.index.JSIndexKeys;
import com.intellij.openapi.util.Key;
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSRecursiveTypeVisitor;
import com.intellij.lang.javascript.psi.types.evaluable.JSStubBasedExpressionType;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.stubs.DefaultStubBuilder;
import com.intellij.psi.stubs.ObjectStubBase;
import com.intellij.psi.stubs.StubBuildCachedValuesManager;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubElementRegistryService;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.util.SmartList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSFileStubBuilder extends DefaultStubBuilder {

  private static final Logger LOG = Logger.getInstance(JSFileStubBuilder.class);

  /** FALSE on a file while its stub is built without the framework indexing handlers. */
  public static final Key<Boolean> ALLOW_HANDLERS = JSIndexKeys.JS_FILE_STUB_BUILDER_ALLOW_HANDLERS;

  @Override
  public StubElement<?> buildStubTree(final @NotNull PsiFile file) {
    // Zero when debug logging is off; the timing block after the build is skipped by testing start
    // > 0.
    final long start = LOG.isDebugEnabled() ? System.currentTimeMillis() : 0;
    // The finish call sits in a finally block, so it runs even if building throws.
    StubBuildCachedValuesManager.startBuildingStubs();
    final StubElement<?> stubTree;
    try {
      stubTree = doBuildStubTree(file);
    }
    finally {
      StubBuildCachedValuesManager.finishBuildingStubs();
    }
    if (start > 0 && LOG.isDebugEnabled()) {
      VirtualFile vFile = file.getViewProvider().getVirtualFile();
      // For a light file, size and path come from the file it was made from; a null falls back to
      // PSI text length and file name.
      if (vFile instanceof LightVirtualFile) vFile = ((LightVirtualFile)vFile).getOriginalFile();
      final long diff = System.currentTimeMillis() - start;
      final long fileLength = vFile != null ? vFile.getLength() : file.getTextLength();
      LOG.debug(String.format("Building stub for %s took %dms, size %s, speed %s/sec, language: %s",
                              vFile != null ? vFile.getCanonicalPath() : file.getName(), diff,
                              StringUtil.formatFileSize(fileLength),
                              diff > 0 ? StringUtil.formatFileSize(fileLength * 1000 / diff) : "INF",
                              file.getLanguage()));
    }
    return stubTree;
  }

  private StubElement<?> doBuildStubTree(final @NotNull PsiFile file) {
    final StubElement<?> rootStub = createStubForFile(file);
    // The JSFileStubImpl constructor copies data the file already has, so only stubs that came
    // without data take this path; the rest use the plain walk at the end.
    if ((rootStub instanceof JSFileStubImpl) && file instanceof JSFile && ((JSFileStubImpl)rootStub).getCachedData() == null) {
      JSFileCachedData data = new JSFileCachedData();

      // Predefined core library files get the flag set to FALSE before the handlers run, and it is
      // removed after the walk.
      if (JSCorePredefinedLibrariesProvider.isLibraryElement(file)) {
        file.putUserData(JSIndexKeys.JS_FILE_STUB_BUILDER_ALLOW_HANDLERS, Boolean.FALSE);
      }

      // Handlers write into the same data object the evaluator fills during the walk.
      for (FrameworkIndexingHandler framework : FrameworkIndexingHandler.getExtensions(file)) {
        framework.processFile((JSFile) file, data);
      }

      new JSStubBuildingWalkingVisitor(file.getNode(), rootStub) {
        final JSFileCachedDataEvaluator myEvaluator =
          JSDialectSpecificHandlersFactory.forLanguage(file.getLanguage()).newFileCachedDataEvaluator(data);

        @Override
        protected void visitNode(@SuppressWarnings("rawtypes") final StubElement parentStub,
                                 final ASTNode node,
                                 final boolean immediateParentStubbed) {
          final PsiElement element = node.getPsi();
          // Each node is started before its children are visited; finishing happens only at
          // leaves.
          myEvaluator.startElement(element);
          super.visitNode(parentStub, node, immediateParentStubbed);
          // At a leaf, the leaf is finished, then each ancestor up to but not including the parent
          // of the next node to visit. If the leaf's parent and grandparent both end here and the
          // next node is the grandparent's sibling, there are three finishElement calls. With no
          // next node, only the leaf is finished.
          if (node.getLastChildNode() == null) {
            myEvaluator.finishElement();
            ASTNode nextElement = peekNextElement();
            if (nextElement != null) {
              ASTNode stopElement = nextElement.getTreeParent();

              // finish every ancestor that the next visited node is not inside of
              ASTNode parent = node.getTreeParent();
              while (parent != null && parent != stopElement) {
                myEvaluator.finishElement();
                parent = parent.getTreeParent();
              }
            }
          }
        }
      }.buildStubTreeAndUpdateLinks();

      if (JSCorePredefinedLibrariesProvider.isLibraryElement(file)) {
        file.putUserData(JSIndexKeys.JS_FILE_STUB_BUILDER_ALLOW_HANDLERS, null);
      }

      ((JSFileStubImpl)rootStub).setCachedData(data);

      return rootStub;
    }

    new JSStubBuildingWalkingVisitor(file.getNode(), rootStub).buildStubTreeAndUpdateLinks();

    return rootStub;
  }

  @Override
  protected @NotNull StubElement<?> createStubForFile(final @NotNull PsiFile file) {
    if (file instanceof JSFile) {
      return new JSFileStubImpl((JSFile) file);
    }
    return super.createStubForFile(file);
  }

  private class JSStubBuildingWalkingVisitor extends StubBuildingWalkingVisitor {
    private final @NotNull JSStubLinksTracker myLinksTracker = new JSStubLinksTracker();

    protected JSStubBuildingWalkingVisitor(final ASTNode node, @SuppressWarnings("rawtypes") final StubElement stub) {
      super(JSFileStubBuilder.this, node, stub);
    }

    /**
     * Links are resolved only once the whole tree exists, so every stub created in the walk is
     * already in the map.
     */
    protected void buildStubTreeAndUpdateLinks() {
      buildStubTree();

      myLinksTracker.updateCollectedTypes();
    }

    @Override
    protected @Nullable StubElement<?> createStub(final @SuppressWarnings("rawtypes") StubElement parentStub,
                                                  final ASTNode node,
                                                  final StubElementRegistryService registryService) {
      // Every result of the superclass, null included, passes through the tracker before being
      // returned.
      final StubElement<?> stub = super.createStub(parentStub, node, registryService);
      myLinksTracker.stubCreated(stub, node);
      return stub;
    }
  }

  private static final class JSStubLinksTracker {
    // maps PSI elements to the stubs created for them
    private final Map<StubBasedPsiElement<?>, ObjectStubBase<?>> myMap = new HashMap<>();
    /**
     * Types found in holders of created stubs, kept until applyMappings runs after the walk.
     */
    private final List<JSStubBasedExpressionType> myTypesToProcess = new SmartList<>();

    void stubCreated(StubElement<?> stub, ASTNode node) {
      // Only ObjectStubBase stubs whose PSI is a StubBasedPsiElement are mapped; a null stub fails
      // every instanceof check and is ignored.
      if (stub instanceof ObjectStubBase) {
        PsiElement psi = node.getPsi();
        if (psi instanceof StubBasedPsiElement) {
          //noinspection unchecked
          myMap.put((StubBasedPsiElement<?>)psi, (ObjectStubBase<?>)stub);
        }
      }

      // Types come from three places: the stub's own holder, a namespace that is a holder, and
      // gist data that owns a holder.
      if (stub instanceof JSTypeHolderOwner) {
        processTypeHolder(((JSTypeHolderOwner)stub).getJSTypeHolder());
      }

      if (stub instanceof JSQualifiedObjectStubBase && ((JSQualifiedObjectStubBase<?>)stub).myNamespace instanceof JSStubElementTypeHolder) {
        processTypeHolder((JSStubElementTypeHolder)((JSQualifiedObjectStubBase<?>)stub).myNamespace);
      }

      if (stub instanceof JSGistDataOwnerStub) {
        Object data = ((JSGistDataOwnerStub<?>)stub).getGistDataIfProvided();
        if (data instanceof JSTypeHolderOwner) {
          processTypeHolder(((JSTypeHolderOwner)data).getJSTypeHolder());
        }
      }
    }

    private void processTypeHolder(@Nullable JSStubElementTypeHolder typeHolder) {
      if (typeHolder == null) return;
      JSType type = typeHolder.getJSType();
      if (type == null) return;

      // Calling super after adding keeps descending, so nested stub-based types are collected too.
      type.accept(new JSRecursiveTypeVisitor() {
        @Override
        public void visitJSType(@NotNull JSType type) {
          if (type instanceof JSStubBasedExpressionType) {
            myTypesToProcess.add((JSStubBasedExpressionType) type);
          }
          super.visitJSType(type);
        }
      });
    }


    void updateCollectedTypes() {
      // A type reached through several holders sits in the list more than once and gets the
      // mapping each time.
      for (JSStubBasedExpressionType type : myTypesToProcess) {
        type.applyMappings(myMap);
      }
    }
  }
}
