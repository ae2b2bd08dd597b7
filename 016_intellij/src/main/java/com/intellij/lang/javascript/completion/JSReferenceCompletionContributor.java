/*
 * Supplies JavaScript completion variants for the references at the caret, sending each reference
 * to a handler chosen by its kind. Property-name references get candidates from the whole project.
 * Those candidates reach a JSCompletionProcessor from up to three sources, in order: named stub
 * elements of acceptable JS files in the resolve scope, entries of the implicit-elements file
 * index, and elements in the injected context of the current file. Symbols come from stub trees,
 * or from a PSI walk when a root has no stub tree. A separate entry point adds members of the
 * namespaces listed in a VariantsProcessor's type info.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.LegacyCompletionContributor;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.index.JSImplicitElementsIndex;
import com.intellij.lang.javascript.index.JavaScriptIndex;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSImplicitElementProvider;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSNamespaceImpl;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSRecursiveWalkingElementVisitor;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.impl.JSOffsetBasedImplicitElement;
import com.intellij.lang.javascript.psi.impl.JSPropertyNameReference;
import com.intellij.lang.javascript.psi.impl.JSTextReference;
import com.intellij.lang.javascript.psi.jsdoc.impl.JSDocParamReference;
import com.intellij.lang.javascript.psi.resolve.BaseJSSymbolProcessor;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSCompletionProcessor;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.VariantsProcessor;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.impl.JSElementIndexingDataImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.typescript.psi.impl.TypeScriptModuleTextReference;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.PsiFileImpl;
import com.intellij.psi.search.FileTypeIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubTree;
import com.intellij.psi.stubs.StubTreeBuilder;
import com.intellij.psi.stubs.StubUpdatingIndex;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IStubFileElementType;
import com.intellij.util.PairConsumer;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.FileBasedIndex;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class JSReferenceCompletionContributor extends CompletionContributor{
  @Override
  public void fillCompletionVariants(@NotNull final CompletionParameters parameters, @NotNull final CompletionResultSet result) {
    // The consumer is called with each reference at the completion position and the result set to
    // fill. The first matching instanceof branch wins, and a reference of none of the four kinds
    // adds nothing.
    LegacyCompletionContributor.processReferences(parameters, result, new PairConsumer<PsiReference, CompletionResultSet>() {
      public void consume(final PsiReference reference, final CompletionResultSet set) {
        if (reference instanceof TypeScriptModuleTextReference) {
          addTypeScriptModules((TypeScriptModuleTextReference)reference,  set);
        } else if (reference instanceof JSTextReference) {
          set.addAllElements(JSTextReferenceCompletion.addVariants((JSTextReference) reference));
        } else if (reference instanceof JSDocParamReference){
          set.addAllElements(JSDocParamReferenceCompletion.getVariants((JSDocParamReference)reference));
        } else if (reference instanceof JSPropertyNameReference) {
          set.addAllElements(getPropertyNameReferenceVariants((JSPropertyNameReference)reference));
        }
      }
    });
  }

  /**
   * Offers the names of the external TypeScript modules visible from the reference's element.
   * Names are unquoted before use, and empty names are dropped. When two declarations unquote to
   * the same text, only the first one seen becomes an item.
   */
  private static void addTypeScriptModules(final TypeScriptModuleTextReference moduleTextReference,
                                           final CompletionResultSet set) {
    final Collection<TypeScriptModule> modules = TypeScriptUtil.getAllExternalModules(moduleTextReference.getProject(),
                                                                                      moduleTextReference.getElement());
    final Set<String> moduleNames = ContainerUtil.newHashSet();
    for (JSElement module : modules) {
      final String name = module.getName();
      if (StringUtil.isEmpty(name)) {
        continue;
      }
      final String unquoteString = StringUtil.unquoteString(name);
      if (!moduleNames.add(unquoteString)) {
        // skip duplicate module names
        continue;
      }
      // Items are built from the module element itself with priority 5. A null result from the
      // factory means that module gets no item, and the loop moves on.
      final LookupElement item = JSLookupUtilImpl.createPrioritizedLookupItem(module, unquoteString, 5, false, false);
      if (item == null) {
        continue;
      }

      set.addElement(item);
    }
  }

  /**
   * Collects property-name candidates by running the full indexed-symbol search with the property
   * as context in Strict match mode. It then returns whatever the processor gathered, as lookup
   * elements.
   */
  public static Iterable<? extends LookupElement> getPropertyNameReferenceVariants(@NotNull JSPropertyNameReference reference) {
    final JSProperty property = reference.getElement();
    final VariantsProcessor processor =
        new VariantsProcessor(null, property.getContainingFile(), property, BaseJSSymbolProcessor.MatchMode.Strict);

    processIndexedSymbols(reference.getElement(), processor);

    return processor.getResultsAsElements();
  }

  public static void processIndexedSymbols(PsiElement referenceElement, final JSCompletionProcessor processor) {
    processIndexedSymbols(referenceElement, processor, false);
  }

  /**
   * Feeds the processor in a fixed order: stub-indexed symbols (unless skipSymbolIndex is true),
   * then implicit elements, then injected-context elements. The scope comes from the reference's
   * file and the processor's referenced module, and it bounds every index lookup below.
   */
  public static void processIndexedSymbols(PsiElement referenceElement, final JSCompletionProcessor processor, boolean skipSymbolIndex) {
    final Project project = referenceElement.getProject();
    final PsiFile file = referenceElement.getContainingFile();
    final GlobalSearchScope scope = JSResolveUtil.getResolveScope(file, processor.getReferencedModule());
    if (!skipSymbolIndex) {
      processAllIndexedSymbols(processor, project, scope);
    }

    // ActionScript stops after the symbol pass, so it never gets implicit or injected-context
    // elements. If skipSymbolIndex is also true, this method adds nothing for it.
    if (DialectDetector.isActionScript(referenceElement)) {
      return;
    }

    processImplicitElements(processor, project, scope);

    processElementsInInjectedContext(processor, file);
  }

  public static void processElementsInInjectedContext(final JSCompletionProcessor processor, PsiFile file) {
    // Each element in the file's injected context goes to the processor unfiltered. Returning true
    // keeps the iteration going until all are seen.
    JSResolveUtil.tryProcessAllElementsInInjectedContext(file, new Processor<JSPsiElementBase>() {
      @Override
      public boolean process(final JSPsiElementBase element) {
        processor.doAdd(element);
        return true;
      }
    });
  }

  /**
   * Reads every key of the implicit-elements index, then visits the values stored under each key
   * for files in the scope. Each stored proxy becomes an offset-based implicit element bound to
   * its file's PSI and is added to the processor.
   */
  public static void processImplicitElements(final JSCompletionProcessor processor, final Project project, GlobalSearchScope scope) {
    final PsiManager psiManager = PsiManager.getInstance(project);
    final FileBasedIndex.ValueProcessor<Collection<JSImplicitElementsIndex.JSElementProxy>> processorVPK =
        new FileBasedIndex.ValueProcessor<Collection<JSImplicitElementsIndex.JSElementProxy>>() {
          @Override
          public boolean process(final VirtualFile file,
                                 final Collection<JSImplicitElementsIndex.JSElementProxy> value) {
            final PsiFile psiFile = psiManager.findFile(file);

            // A file the manager can't map to PSI is skipped. The callback still returns true, so
            // the remaining files are processed.
            if (psiFile!=null) {
              for(JSImplicitElementsIndex.JSElementProxy p:value) {
                processor.doAdd(
                  new JSOffsetBasedImplicitElement(
                      p.getBuilder(), p.getOffset(), psiFile
                  )
                );
              }
            }

            return true;
          }
        };
    // Keys are gathered for the whole project. The scope only applies in processValues below,
    // whose null file filter lets every file inside the scope count.
    Collection<String> implicitKeys =
        FileBasedIndex.getInstance().getAllKeys(JSImplicitElementsIndex.INDEX_ID,
                                                project);

    for(String key:implicitKeys) {
      FileBasedIndex.getInstance().processValues(
          JSImplicitElementsIndex.INDEX_ID,
          key,
          null,
          processorVPK,
          scope
      );
    }
  }

  /**
   * Adds members of each namespace named by the processor's context levels, searched in the
   * resolve scope. Only elements in files the processor accepts are added. Each one carries the
   * generic-argument substitutor stored on its level's namespace, which is null when none was
   * stored.
   */
  public static void processCompeteMatchedElements(@NotNull final PsiElement referenceElement, @NotNull final VariantsProcessor processor) {
    final PsiFile file = referenceElement.getContainingFile();
    final GlobalSearchScope scope = JSResolveUtil.getResolveScope(file, processor.getReferencedModule());
    final BaseJSSymbolProcessor.TypeInfo typeInfo = processor.getTypeInfo();

    boolean globalAdded = false;
    // Any level with a null qualified name counts as the global namespace already being present.
    for(BaseJSSymbolProcessor.TypeInfo.ContextLevel l:typeInfo.myContextLevels) {
      globalAdded |= l.myNamespace.getQualifiedName() == null;
    }

    List<BaseJSSymbolProcessor.TypeInfo.ContextLevel> contextLevels = typeInfo.myContextLevels;
    if (!globalAdded && processor.isGlobalContext()) {
      // add the global namespace when no level refers to it
      contextLevels = ContainerUtil.newArrayList(contextLevels);
      final JSNamespaceImpl namespace = new JSNamespaceImpl(JSQualifiedNameImpl.create("", null), JSContext.UNKNOWN, true);
      contextLevels.add(new BaseJSSymbolProcessor.TypeInfo.ContextLevel(namespace, 0));
    }
    final Set<String> visitedNamespaces = new THashSet<>();
    for(final BaseJSSymbolProcessor.TypeInfo.ContextLevel level:contextLevels) {
      final JSQualifiedName name = level.myNamespace.getQualifiedName();
      // Null names map to the empty string, and each name is searched once. For example, levels
      // for "a.b", "a.b" and null lead to just two searches: "a.b" and "".
      String namespace = name != null ? name.getQualifiedName() : "";
      if (!visitedNamespaces.add(namespace)) continue;

      JSClassResolver.getInstance().processNamespaceMembers(namespace,scope, new Processor<JSPsiElementBase>() {
          @Override
          public boolean process(final JSPsiElementBase element) {
            if(processor.acceptsFile(element.getContainingFile())) {
              processor.doAdd(element, (JSTypeSubstitutor)level.myNamespace.getUserData(JSNamespace.GENERIC_ARGUMENTS_KEY));
            }
            return true;
          }
      });
    }
  }

  /**
   * Walks a PSI tree for roots with no stub tree. It passes to processElement each element whose
   * type is a JS stub type that would create a stub for that node, which matches what the
   * stub-list path handles.
   */
  private static class MyJSRecursiveWalkingElementVisitor extends JSRecursiveWalkingElementVisitor {
    private final JSCompletionProcessor myProcessor;

    public MyJSRecursiveWalkingElementVisitor(JSCompletionProcessor processor) {
      myProcessor = processor;
    }

    @Override
    public void visitElement(PsiElement element) {
      final ASTNode node = element.getNode();
      final IElementType type = node != null ? node.getElementType():null;
      if (type instanceof JSStubElementType && ((JSStubElementType) type).shouldCreateStub(node)) {
        processElement(myProcessor, (JSElement)element, (JSStubElementType)type);
      }
      // Calling super keeps the walk recursive, so declarations nested inside a matched element
      // are still reached.
      super.visitElement(element);
    }
  }

  /**
   * Scans each file of the JS completion file types within the scope. It skips files the index
   * rejects, files that can't have stubs, files without PSI and files the processor doesn't
   * accept. A file's view provider may yield several stubbed roots, and each root is handled on
   * its own.
   */
  public static void processAllIndexedSymbols(@NotNull final JSCompletionProcessor processor, @NotNull final Project project, @NotNull final GlobalSearchScope scope) {
    final PsiManager psiManager = PsiManager.getInstance(project);
    // One visitor serves every file, since it holds no state but the processor.
    final MyJSRecursiveWalkingElementVisitor visitor = new MyJSRecursiveWalkingElementVisitor(processor);
    for (final FileType type : JavaScriptIndex.getFileTypesForJSCompletion()) {
      final Collection<VirtualFile> files = FileTypeIndex.getFiles(type, scope);
      for (final VirtualFile vFile : files) {
        if (!JavaScriptIndex.isAcceptableFile(vFile)) continue;
        if (!StubUpdatingIndex.canHaveStub(vFile)) continue;
        final PsiFile psi = psiManager.findFile(vFile);
        if (psi != null && processor.acceptsFile(psi)) {
          final List<Pair<IStubFileElementType, PsiFile>> stubbedRoots =
            StubTreeBuilder.getStubbedRoots(psi.getViewProvider());

          for (Pair<IStubFileElementType, PsiFile> stubbedRoot : stubbedRoots) {
            final PsiFile root = stubbedRoot.second;
            final StubTree tree = ((PsiFileImpl) root).getStubTree();
            if (tree == null) {
              // no stub tree available, walk the PSI instead
              root.accept(visitor);
            } else {
              // The plain list holds every stub in the tree, so nested declarations are covered
              // without recursion. Stubs whose type isn't a JS stub type are ignored.
              final List<StubElement<?>> list = tree.getPlainList();
              for (StubElement<?> stubElement : list) {
                final IStubElementType type1 = stubElement.getStubType();
                final PsiElement psiElement = stubElement.getPsi();
                if (type1 instanceof JSStubElementType) {
                  processElement(processor, (JSElement)psiElement, (JSStubElementType)type1);
                }
              }
            }
          }
         }
      }
    }
  }

  /**
   * Handles one element found by either scan. It adds the element itself when it is a
   * JSPsiElementBase with a non-empty name that its stub type marks for symbol indexing. It then
   * adds any implicit elements carried in the element's indexing data.
   */
  private static <PsiT extends JSElement> void processElement(final JSCompletionProcessor processor, PsiT element, final JSStubElementType<?, PsiT> type) {
    // anonymous functions are skipped
    if (element instanceof JSFunctionExpression) {
      return;
    }
    if (element instanceof JSPsiElementBase && !StringUtil.isEmpty((element).getName()) && type.shouldIndexSymbol(element)) {
      processor.doAdd((JSPsiElementBase)element);
    }

    if (element instanceof JSImplicitElementProvider) {
      final JSElementIndexingData data = ((JSImplicitElementProvider)element).getIndexingData();
      // If the indexing data or its implicit list is null, no implicit elements are added.
      final Collection<JSImplicitElement> elements = data != null?data.getImplicitElements():null;
      if (elements != null) {
        for (final JSImplicitElement implicitElement : elements) {
          // Only implicit elements for which indexImplicitElement, called with a null second
          // argument, returns false are added here.
          if (!JSElementIndexingDataImpl.indexImplicitElement(implicitElement, null)) {
            processor.doAdd(implicitElement);
          }
        }
      }
    }
  }
}
