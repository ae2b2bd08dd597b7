/*
 * Base class for JavaScript structure view tests: it builds the structure view model for the
 * fixture's current file, wraps it in a TreeModelWrapper, and turns tree actions on or off
 * according to the current test name. trivialOneFileTest loads one file and compares the whole
 * tree through StructureViewTestUtil. getTopLevelItems and checkIfCurrentEditorElementIsValid each
 * build their own model and dispose it when done. The static helpers inspect the tree nodes these
 * produce, such as reading a member's visibility back from its icon.
 */
package com.intellij.lang.javascript;

import com.intellij.codeInsight.hint.DeclarationRangeUtil;
import com.intellij.ide.structureView.StructureViewBuilder;
import com.intellij.ide.structureView.StructureViewModel;
import com.intellij.ide.structureView.StructureViewTreeElement;
import com.intellij.ide.structureView.TreeBasedStructureViewBuilder;
import com.intellij.ide.structureView.newStructureView.TreeActionsOwner;
import com.intellij.ide.structureView.newStructureView.TreeModelWrapper;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.ide.util.treeView.AbstractTreeStructure;
import com.intellij.ide.util.treeView.smartTree.Filter;
import com.intellij.ide.util.treeView.smartTree.Grouper;
import com.intellij.ide.util.treeView.smartTree.NodeProvider;
import com.intellij.ide.util.treeView.smartTree.ProvidingTreeModel;
import com.intellij.ide.util.treeView.smartTree.SmartTreeStructure;
import com.intellij.ide.util.treeView.smartTree.Sorter;
import com.intellij.ide.util.treeView.smartTree.TreeElement;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Iconable;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.ui.IconManager;
import com.intellij.ui.PlatformIcons;
import com.intellij.ui.icons.RowIcon;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public abstract class JSAbstractStructureViewTest extends TypeScriptNoServiceTestCase {

  /**
   * Test names, as returned by getTestName(false), for which every filter the model offers is
   * switched on.
   */
  private static final Set<String> myTestsWithFilters = Collections.singleton("VariablesFiltering");
  /**
   * Tests listed here keep members inherited from Object visible; every other test hides them.
   */
  private static final Set<String> myTestsWithObjectFilters = Set.of("PrivateIconsForClassMembers",
                                                                    "GroupByClass3",
                                                                    "Bug3",
                                                                    "IncludedMembers",
                                                                    "LeaveObjectMembers",
                                                                    "ObjectStructure3",
                                                                    "GroupByClass",
                                                                    "ECMAL4Structure"

  );
  private static final Set<String> myTestsWithGroupers = Set.of("GroupByClass", "GroupByClass2", "GroupByClass3");
  /**
   * The alphabetical sorter is active only for these tests, while all other sorters are always
   * active.
   */
  private static final Set<String> myTestsWithAlphaSorter = Set.of("ObjectStructure3", "JsStructureUpdate2");

  protected static String getText(final Object item) {
    return StructureViewTestUtil.getText((AbstractTreeNode)item);
  }


  /**
   * Raw cast of the node's children collection to List; it throws ClassCastException if the
   * children are not a List.
   */
  protected static @NotNull List<AbstractTreeNode<?>> getChildren(final @NotNull Object node) {
    List list = (List)((AbstractTreeNode)node).getChildren();
    return list;
  }

  /**
   * Passes only when the node's underlying element equals the model's current editor element, that
   * element has a declaration range, and it is an instance of aClass.
   */
  private static Object doCheckIfCurrentElementIsValid(final AbstractTreeNode<?> node,
                                                       final Class<?> aClass,
                                                       final StructureViewModel structureViewModel) {
    final Object currentEditorElement = structureViewModel.getCurrentEditorElement();
    final Object o = ((StructureViewTreeElement)node.getValue()).getValue();

    assertEquals(currentEditorElement, o);
    assertNotNull(DeclarationRangeUtil.getDeclarationRange((PsiElement)currentEditorElement));
    assertTrue(aClass.isInstance(currentEditorElement));
    return currentEditorElement;
  }

  protected static JSAttributeList.AccessType getAccessType(Object child) {
    return getAccessType(child, true);
  }

  /**
   * The visibility is read from the second layer (index 1) of a RowIcon, matched by reference
   * against the platform's private, public, protected and local icons. Any other icon type or
   * unmatched layer yields null. With checkElementMatch set, it first asserts that the node's icon
   * is the same one the element itself reports with the visibility flag.
   */
  protected static JSAttributeList.AccessType getAccessType(Object child, boolean checkElementMatch) {
    final AbstractTreeNode node = (AbstractTreeNode)child;
    final Icon icon = ((TreeElement)node.getValue()).getPresentation().getIcon(true);
    final Object value = ((StructureViewTreeElement)node.getValue()).getValue();
    if (checkElementMatch) {
      assertTrue(value instanceof Iconable);
      assertEquals(((Iconable)value).getIcon(Iconable.ICON_FLAG_VISIBILITY), icon);

    }

    if (icon instanceof RowIcon) {
      final Icon visibilityIcon = ((RowIcon)icon).getIcon(1);
      if (visibilityIcon == IconManager.getInstance().getPlatformIcon(PlatformIcons.Private)) {
        return JSAttributeList.AccessType.PRIVATE;
      }
      if (visibilityIcon == com.intellij.util.PlatformIcons.PUBLIC_ICON) {
        return JSAttributeList.AccessType.PUBLIC;
      }
      if (visibilityIcon == IconManager.getInstance().getPlatformIcon(PlatformIcons.Protected)) {
        return JSAttributeList.AccessType.PROTECTED;
      }
      if (visibilityIcon == IconManager.getInstance().getPlatformIcon(PlatformIcons.Local)) {
        return JSAttributeList.AccessType.PACKAGE_LOCAL;
      }
    }

    return null;
  }

  @Override
  protected abstract String getBasePath();

  @Override
  protected String getTestDataPath() {
    return JSTestUtils.getTestDataPath();
  }

  protected void trivialOneFileTest(String ext) {
    trivialOneFileTest(ext, false);
  }

  protected void trivialOneFileTest(String ext, final boolean showInherited) {
    // For test method testFoo and ext "js", this loads getBasePath() + "Foo.js".
    String path = getBasePath() + getTestName(false);
    myFixture.configureByFiles(path + "." + ext);

    checkStructureView(showInherited);
  }

  protected void checkStructureView(final boolean showInherited) {
    StructureViewTestUtil.checkStructureView(myFixture.getEditor(), true, !showInherited);
  }

  protected Object[] getTopLevelItems() {
    final StructureViewModel structureViewModel = createStructureViewModel();
    final AbstractTreeStructure jsTreeStructure = new SmartTreeStructure(getProject(), structureViewModel);
    // Children are collected before the model is disposed, so the returned items outlive the
    // model.
    final Object[] items = jsTreeStructure.getChildElements(jsTreeStructure.getRootElement());
    Disposer.dispose(structureViewModel);

    return items;
  }

  /**
   * The caller owns the returned model and must dispose it. The provider's builder is cast to
   * TreeBasedStructureViewBuilder, so other builder types fail here with ClassCastException.
   */
  protected TreeModelWrapper createStructureViewModel() {
    final VirtualFile virtualFile = myFixture.getFile().getVirtualFile();
    final FileType fileType = virtualFile.getFileType();
    final StructureViewBuilder structureViewBuilder = getStructureViewBuilder(virtualFile, fileType);
    final TreeBasedStructureViewBuilder builder = (TreeBasedStructureViewBuilder)structureViewBuilder;
    final StructureViewModel structureViewModel = builder.createStructureViewModel(myFixture.getEditor());
    return new TreeModelWrapper(structureViewModel, createTreeActionsOwner(structureViewModel));
  }

  protected StructureViewBuilder getStructureViewBuilder(final VirtualFile virtualFile, final FileType fileType) {
    return StructureViewBuilder.getProvider().getStructureViewBuilder(fileType, virtualFile, getProject());
  }

  /**
   * Settings are applied in order, and the flags are read from the unwrapped model. For example,
   * "GroupByClass" is in the object-filter and grouper sets but not the alpha set, so inherited
   * Object members stay shown, groupers and non-alphabetical sorters turn on, and the alphabetical
   * sorter stays off.
   */
  private @NotNull TreeActionsOwner createTreeActionsOwner(final @NotNull StructureViewModel model) {
    final TreeActionsOwner owner = StructureViewTestUtil.newTestTreeActionsOwner();
    final String testName = getTestName(false);
    if (myTestsWithFilters.contains(testName)) {
      for (Filter filter : model.getFilters()) {
        owner.setActionActive(filter.getName(), true);
      }
    }
    //skip objects filtering for most of tests
    owner.setActionActive("HIDE_INHERITED_FROM_OBJECT",
                          !myTestsWithObjectFilters.contains(testName));
    if (myTestsWithGroupers.contains(testName)) {
      for (Grouper grouper : model.getGroupers()) {
        owner.setActionActive(grouper.getName(), true);
      }
    }
    for (Sorter sorter : model.getSorters()) {
      if (sorter != Sorter.ALPHA_SORTER || myTestsWithAlphaSorter.contains(testName)) {
        owner.setActionActive(sorter.getName(), true);
      }
    }

    // Node providers exist only on models that implement ProvidingTreeModel, and when they do,
    // every provider is enabled.
    if (model instanceof ProvidingTreeModel) {
      for (NodeProvider<?> provider : ((ProvidingTreeModel)model).getNodeProviders()) {
        owner.setActionActive(provider.getName(), true);
      }
    }

    return owner;
  }

  protected PsiElement checkIfCurrentEditorElementIsValid(final AbstractTreeNode<?> node, final Class<?> aClass) {
    // A separate model is created for this check, and the finally block disposes it even when an
    // assertion fails.
    final StructureViewModel structureViewModel = createStructureViewModel();
    final Object currentEditorElement;
    try {
      currentEditorElement = doCheckIfCurrentElementIsValid(node, aClass, structureViewModel);
    }
    finally {
      Disposer.dispose(structureViewModel);
    }

    return (PsiElement)currentEditorElement;
  }
}
