/*
 * Verifies an editor's structure view against expected trees written as XML inside the document
 * under "structure" tags. checkStructureView extracts those trees and commits the document.
 * compareStructure then builds a fresh structure model for each expected tree and switches its
 * filters, groupers, sorters and node providers on or off from the tree's attributes. check walks
 * the live tree and the XML side by side. On a mismatch, a ComparisonFailure is thrown carrying
 * both trees printed in the same XML-like form. Icon helpers flatten row and layered icons into
 * short normalized names, so expectations can use tokens instead of resource paths.
 */
package com.intellij.lang.javascript;

import com.intellij.ide.structureView.StructureViewBuilder;
import com.intellij.ide.structureView.StructureViewModel;
import com.intellij.ide.structureView.TreeBasedStructureViewBuilder;
import com.intellij.ide.structureView.newStructureView.TreeActionsOwner;
import com.intellij.ide.structureView.newStructureView.TreeModelWrapper;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.ide.util.treeView.AbstractTreeStructure;
import com.intellij.ide.util.treeView.smartTree.Filter;
import com.intellij.ide.util.treeView.smartTree.Group;
import com.intellij.ide.util.treeView.smartTree.Grouper;
import com.intellij.ide.util.treeView.smartTree.NodeProvider;
import com.intellij.ide.util.treeView.smartTree.ProvidingTreeModel;
import com.intellij.ide.util.treeView.smartTree.SmartTreeStructure;
import com.intellij.ide.util.treeView.smartTree.Sorter;
import com.intellij.ide.util.treeView.smartTree.TreeElement;
import com.intellij.lang.javascript.structureView.JSStructureViewElementBase;
import com.intellij.lang.javascript.structureView.JSSuperGroup;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.testFramework.DumbModeTestUtils;
import com.intellij.ui.IconManager;
import com.intellij.ui.LayeredIcon;
import com.intellij.ui.PlatformIcons;
import com.intellij.ui.icons.CachedImageIcon;
import com.intellij.ui.icons.ImageDataLoader;
import com.intellij.ui.icons.RowIcon;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Icon;

import junit.framework.TestCase;

import net.n3.nanoxml.IXMLElement;

import org.assertj.core.api.Assertions;
import org.assertj.core.description.LazyTextDescription;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;
import org.junit.ComparisonFailure;

public final class StructureViewTestUtil {
  /**
   * Tag name handed to extractXml; each such element carries the configuration attributes, and its
   * single child is the expected root node.
   */
  private static final String ROOT_TAG = "structure";

  /**
   * When an expected icon attribute has this value, check asserts that the node wraps a
   * JSSuperGroup instead of comparing icon names.
   */
  private static final String GROUP_ICON_NAME = "(GROUP)";

  /**
   * Shortcut that hides members inherited from Object and skips the dumb-mode pass.
   */
  public static void checkStructureView(Editor editor) {
    checkStructureView(editor, true);
  }

  public static void checkStructureView(@NotNull Editor editor, boolean ignoreInheritedFromObject) {
    checkStructureView(editor, ignoreInheritedFromObject, false);
  }

  /**
   * Fails at once when the document holds no expected tree. With checkInDumbMode the same
   * expectations are compared a second time while indexes are unavailable, so the structure view
   * must build an identical tree both ways.
   */
  public static void checkStructureView(@NotNull Editor editor, boolean ignoreInheritedFromObject, boolean checkInDumbMode) {
    Collection<IXMLElement> structures = JSTestUtils.extractXml(editor.getDocument(), ROOT_TAG);
    Assert.assertFalse("No expected data found", structures.isEmpty());
    // Committing first makes the PSI file read by compareStructure match the editor text,
    // including any edits made by the test.
    PsiDocumentManager.getInstance(Objects.requireNonNull(editor.getProject())).commitAllDocuments();

    compareStructure(editor, ignoreInheritedFromObject, structures);

    if (checkInDumbMode) {
      DumbModeTestUtils.runInDumbModeSynchronously(
        editor.getProject(), () -> {
            compareStructure(editor, ignoreInheritedFromObject, structures);
        }
      );
    }
  }

  /**
   * Each expected root gets its own model and wrapper, so settings from one root never leak into
   * the next. The model is disposed in the finally block even when an assertion fails.
   */
  public static void compareStructure(
    @NotNull Editor editor, boolean ignoreInheritedFromObject, Collection<IXMLElement> structures
  ) {
    for (IXMLElement rootElement : structures) {
      final String providersString = rootElement.getAttribute("activeProviders", "");
      final List<String> activeProviders = StringUtil.split(providersString, ",");

      final String filtersString = rootElement.getAttribute("activeFilters", "");
      final List<String> activeFilters = StringUtil.split(filtersString, ",");

      final String groupersString = rootElement.getAttribute("activeGroupers", "");
      final List<String> activeGroupers = StringUtil.split(groupersString, ",");

      final String sortersString = rootElement.getAttribute("activeSorters", "");
      final List<String> activeSorters = StringUtil.split(sortersString, ",");

      PsiFile psiFile = PsiDocumentManager.getInstance(Objects.requireNonNull(editor.getProject())).getPsiFile(editor.getDocument());
      
      StructureViewModel originalModel = createStructureViewModel(Objects.requireNonNull(psiFile));
      final StructureViewModel model =
        new TreeModelWrapper(originalModel, createTestTreeActionsOwner(originalModel, activeProviders,
                                                                       activeFilters, activeGroupers, activeSorters,
                                                                       ignoreInheritedFromObject));

      try {
        AbstractTreeStructure jsTreeStructure = new SmartTreeStructure(editor.getProject(), model);

        // Prefix for every assertion message; for example filters "A", the ignore flag on and no
        // groupers or sorters give "[f=A+ignoreFromObject, g=, s=]\n". Active providers are not
        // shown in it.
        String info = "[f=" + filtersString + (ignoreInheritedFromObject ? "+ignoreFromObject" : "") + ", g=" + groupersString + ", s=" + sortersString + "]\n";

        // The root element is fictitious
        IXMLElement expectedRoot = rootElement.getChildAtIndex(0);
        // The whole actual tree is printed before checking, because check stops at the first
        // difference and the failure message should still show everything.
        String actual = print(jsTreeStructure);

        try {
          check(jsTreeStructure, (AbstractTreeNode<?>)jsTreeStructure.getRootElement(), expectedRoot, info);
        }
        catch (AssertionError failure) {
          StringBuilder expected = new StringBuilder();
          print(expectedRoot, 0, expected);
          // ComparisonFailure carries the expected and actual texts separately, so IDE test
          // runners can show a diff; initCause keeps the original assertion as the cause.
          ComparisonFailure comparison = new ComparisonFailure(failure.getMessage() + "\nExpected:\n" + expected + "\nActual:\n" + actual,
                                                               expected.toString(), actual);
          comparison.initCause(failure);
          throw comparison;
        }
      }
      finally {
        Disposer.dispose(model);
      }
    }
  }

  /**
   * Recursively compares one live node and its subtree with one expected element, using the node's
   * attributes first and its children after.
   */
  private static void check(AbstractTreeStructure jsTreeStructure,
                            AbstractTreeNode<?> node,
                            IXMLElement expectedElement, String info) {
    List<Map.Entry<Object, Object>> sortedEntries =
      expectedElement.getAttributes().entrySet().stream().sorted(Comparator.comparing(e -> !e.getKey().equals("text"))).toList();
    for (Map.Entry<Object, Object> entry : sortedEntries) {
      final String key = (String)entry.getKey();
      final String value = (String)entry.getValue();
      if ("text".equals(key)) {
        Assert.assertEquals(info + "Node name different: ", value, getText(node));
      }
      else if ("icon".equals(key)) {
        // A group expectation only checks the node type; the group's actual icon is not compared.
        if (GROUP_ICON_NAME.equals(value)) {
          Assertions.assertThat(node.getValue() instanceof JSSuperGroup)
            .describedAs(new LazyTextDescription(() -> info + "Group node expected for node '" + getText(node) + "'"))
            .isTrue();
        }
        else {
          // checkIcon accepts a match on any nested part of a composite icon, so "icon" is a
          // looser test than "allIcons".
          Icon icon = getIcon(node);
          Assertions.assertThat(checkIcon(value, icon))
            .describedAs(new LazyTextDescription(() -> {
              StringBuilder actualInfo = new StringBuilder();
              if (icon != null) {
                actualInfo.append(icon.getClass().getName());
                actualInfo.append(" ");
                if (icon instanceof ImageDataLoader loader) {
                  actualInfo.append(" Path: ").append(loader.getPath());
                  actualInfo.append(" URL: ").append(Objects.requireNonNull(loader.getUrl()));
                }
                else {
                  actualInfo.append(" toString: ").append(icon);
                }
              }

              return info + "'" + getText(node) + "' icon is different. Expected " + value + " Actual " + actualInfo;
            }))
            .isTrue();
        }
      }
      else if ("allIcons".equals(key)) {
        // Requires the exact space-joined sequence of every flattened, normalized icon name, in
        // order.
        Assert.assertEquals(info + "'" + getText(node) + "' icon is different", value, getAllIconText(getIcon(node)));
      }
      else if ("inherited".equals(key)) {
        // Any value other than the literal "true" expects the flag to be false.
        boolean inherited = "true".equals(value);

        Assert.assertEquals(info + "Inherited flag invalid for node '" + getText(node) + "':", inherited, isInherited(node));
      }
      else if ("static".equals(key)) {
        boolean isStatic = "true".equals(value);
        Assert.assertEquals("Static mark is different", isStatic, hasStaticModifier(node));
      }
      else {
        Assert.fail("unknown attribute " + key);
      }
    }

    Object[] children = jsTreeStructure.getChildElements(node);
    // The live node must have exactly as many children as the expected element; hidden or filtered
    // members therefore must not appear.
    Assert.assertEquals(info + "Invalid number of children of node '" + getText(node) + "':", expectedElement.getChildrenCount(), children.length);

    for (int i = 0; i < expectedElement.getChildrenCount(); i++) {
      // Children are matched by position, so the expected order must follow the active sorters,
      // such as KIND, which is always on.
      check(jsTreeStructure, (AbstractTreeNode<?>)children[i], expectedElement.getChildAtIndex(i), info);
    }

    for (int i = expectedElement.getChildrenCount(); i < children.length; i++) {
      AbstractTreeNode<?> inheritedNode = (AbstractTreeNode<?>)children[i];
      if (inheritedNode.getValue() instanceof JSStructureViewElementBase) {
        Assert.assertTrue(((JSStructureViewElementBase)inheritedNode.getValue()).isInherited());
      }
    }
  }

  /**
   * Values that are not JS structure elements, such as groups, count as not inherited.
   */
  private static boolean isInherited(Object structureElement) {
    final Object value = ((AbstractTreeNode<?>)structureElement).getValue();
    if (value instanceof JSStructureViewElementBase base) {
      return base.isInherited();
    }

    return false;
  }

  /**
   * Matches an icon name recursively. For a RowIcon it succeeds if any single part matches, or
   * else if the space-joined names of its non-null parts equal the whole expected string. For a
   * LayeredIcon any layer may match. A plain icon compares its normalized name, and a null icon
   * matches only a null name. Example: a row of a class icon and a visibility icon matches
   * "JS_CLASS_ICON" through its first part.
   */
  static boolean checkIcon(String iconName, Icon icon) {
    if (icon instanceof RowIcon rowIcon) {
      StringBuilder rowIconName = new StringBuilder();
      int count = rowIcon.getIconCount();

      for (int i = 0; i < count; i++) {
        Icon currentIcon = rowIcon.getIcon(i);
        if (currentIcon != null) {
          // A separator goes only before non-first positions, giving names like "A B" for a
          // two-part row.
          if (i != 0) {
            rowIconName.append(" ");
          }

          rowIconName.append(getIconName(currentIcon));
        }

        if (checkIcon(iconName, currentIcon)) {
          return true;
        }
      }

      if (rowIconName.toString().equals(iconName)) {
        return true;
      }
    }
    else if (icon instanceof LayeredIcon) {
      for (Icon layerIcon : ((LayeredIcon)icon).getAllLayers()) {
        if (checkIcon(iconName, layerIcon)) {
          return true;
        }
      }
    }
    else {
      if (icon != null) {
        return Objects.equals(iconName, getIconName(icon));
      }
      else {
        return iconName == null;
      }
    }

    return false;
  }

  /**
   * Depth-first flattening: row parts come from getAllIcons and layers from getAllLayers, with
   * null entries dropped, so nested composites become one ordered stream of leaf icons. A null
   * input yields an empty stream.
   */
  @NotNull
  static Stream<Icon> flattenIcon(@Nullable Icon icon) {
    if (icon instanceof RowIcon || icon instanceof LayeredIcon) {
      List<Icon> allIcons = icon instanceof RowIcon ? ((RowIcon)icon).getAllIcons() : Arrays.asList(((LayeredIcon)icon).getAllLayers());
      return allIcons
        .stream()
        .filter(Objects::nonNull)
        .flatMap(StructureViewTestUtil::flattenIcon);
    }
    return Stream.ofNullable(icon);
  }

  /**
   * Leaf names that are null or empty are dropped before joining with single spaces, so a null
   * icon gives "".
   */
  @NotNull
  static String getAllIconText(@Nullable Icon icon) {
    return flattenIcon(icon)
      .map(StructureViewTestUtil::getIconName)
      .filter(s -> s != null && !s.isEmpty())
      .collect(Collectors.joining(" "));
  }

  /**
   * Prefers the resource path of a cached image icon and falls back to toString, then maps known
   * paths to short tokens.
   */
  @Nullable
  private static String getIconName(@Nullable Icon icon) {
    if (icon == null) return null;

    String iconText = icon instanceof CachedImageIcon imageIcon && imageIcon.getOriginalPath() != null
                      ? imageIcon.getOriginalPath()
                      : icon.toString();

    return normalizeIconText(iconText);
  }

  /**
   * Assumes the file type's builder is tree based; the model is created without an editor.
   */
  private static StructureViewModel createStructureViewModel(PsiFile file) {
    VirtualFile virtualFile = file.getVirtualFile();
    FileType fileType = virtualFile.getFileType();
    StructureViewBuilder structureViewBuilder = StructureViewBuilder.getProvider().getStructureViewBuilder(fileType, virtualFile, file.getProject());
    TreeBasedStructureViewBuilder builder = (TreeBasedStructureViewBuilder)structureViewBuilder;
    return Objects.requireNonNull(builder).createStructureViewModel(null);
  }

  /**
   * Turns the string lists from the XML into on/off states. A filter is on if listed, and
   * HIDE_INHERITED_FROM_OBJECT is also on when the ignore flag is set. A grouper is on only if
   * listed. A sorter is on if listed, and KIND is always on. A node provider is on unless it is
   * SHOW_INHERITED, HIDE_INHERITED is among the filters, and the provider is not listed. For
   * example, filters "HIDE_INHERITED" with no providers disables SHOW_INHERITED and nothing else.
   */
  @NotNull
  private static TreeActionsOwner createTestTreeActionsOwner(@NotNull StructureViewModel model,
                                                             @NotNull Collection<String> activeProviders,
                                                             @NotNull Collection<String> activeFilters,
                                                             @NotNull Collection<String> activeGroupers,
                                                             @NotNull List<String> activeSorters,
                                                             boolean ignoreInheritedFromObject) {
    final TreeActionsOwner owner = newTestTreeActionsOwner();

    for (final Filter filter : model.getFilters()) {
      boolean enable = activeFilters.contains(filter.getName()) || ignoreInheritedFromObject &&
                                                                   filter.getName().equals("HIDE_INHERITED_FROM_OBJECT");

      owner.setActionActive(filter.getName(), enable);
    }

    for (final Grouper grouper : model.getGroupers()) {
      owner.setActionActive(grouper.getName(), activeGroupers.contains(grouper.getName()));
    }

    for (final Sorter sorter : model.getSorters()) {

      boolean enable = activeSorters.contains(sorter.getName()) || "KIND".equals(sorter.getName());

      owner.setActionActive(sorter.getName(), enable);
    }

    if (model instanceof ProvidingTreeModel) {
      for (final NodeProvider<?> provider : ((ProvidingTreeModel)model).getNodeProviders()) {
        boolean enabled = activeProviders.contains(provider.getName())
                          || !activeFilters.contains("HIDE_INHERITED")
                          || !"SHOW_INHERITED".equals(provider.getName());
        owner.setActionActive(provider.getName(), enabled);
      }
    }

    return owner;
  }

  @NotNull
  public static TreeActionsOwner newTestTreeActionsOwner() {
    return new TreeActionsOwner() {
      final Set<String> whatsUp = new HashSet<>();

      @Override
      public void setActionActive(String name, boolean state) {
        if (state) {
          whatsUp.add(name);
        }
        else {
          whatsUp.remove(name);
        }
      }

      public boolean isActionActive(String name) {
        return whatsUp.contains(name);
      }
    };
  }

  /**
   * Only tree elements and groups are expected. Any other value fails the test, since Assert.fail
   * throws before the null return is reached.
   */
  public static String getText(AbstractTreeNode<?> item) {
    final Object value = item.getValue();
    if (value instanceof TreeElement) {
      return ((TreeElement)value).getPresentation().getPresentableText();
    }
    else if (value instanceof Group) {
      return ((Group)value).getPresentation().getPresentableText();
    }
    else {
      Assert.fail("Unexpected tree node type: " + item);
      return null;
    }
  }

  /**
   * Any value that is not a TreeElement is taken to be a JSSuperGroup; the assert only guards this
   * when assertions are enabled.
   */
  @Nullable
  public static Icon getIcon(@NotNull AbstractTreeNode<?> o) {
    final Object value = o.getValue();
    if (value instanceof TreeElement) {
      return ((TreeElement)value).getPresentation().getIcon(true);
    }
    else {
      assert (value instanceof JSSuperGroup);
      return ((JSSuperGroup)value).getIcon(true);
    }
  }

  /**
   * Renders the live tree as nested node elements, indented two spaces per level, so it can be
   * diffed against the printed expectation.
   */
  private static String print(AbstractTreeStructure tree) {
    StringBuilder s = new StringBuilder();
    print(tree, (AbstractTreeNode<?>)tree.getRootElement(), 0, s);
    return s.toString();
  }

  /**
   * Prints the expected element with "text" first and the other attributes in alphabetical order,
   * values XML-escaped. An element without children is self-closing, so the layout lines up with
   * the printed live tree.
   */
  private static void print(IXMLElement element, int indent, StringBuilder result) {
    result.repeat("  ", indent)
      .append('<').append(element.getName());

    element.getAttributes().entrySet().stream()
      .sorted(Comparator.comparing((Map.Entry<Object, Object> entry) -> !entry.getKey().equals("text"))
                .thenComparing(entry -> entry.getKey().toString()))
      .forEach(entry -> result.append(' ')
        .append(entry.getKey())
        .append("=\"")
        .append(StringUtil.escapeXmlEntities(entry.getValue().toString()))
        .append('"'));

    if (element.getChildrenCount() == 0) {
      result.append("/>\n");
    }
    else {
      result.append(">\n");
      for (int i = 0; i < element.getChildrenCount(); i++) {
        print(element.getChildAtIndex(i), indent + 1, result);
      }
      result.repeat("  ", indent)
        .append("</").append(element.getName()).append(">\n");
    }
  }

  private static void print(AbstractTreeStructure tree, AbstractTreeNode<?> node, int indent, StringBuilder result) {
    result.append("  ".repeat(Math.max(0, indent)));
    result.append("<node text=\"")
      .append(StringUtil.escapeXmlEntities(Objects.toString(getText(node), "")))
      .append("\"");
    // The icon is printed in the full flattened form also used for allIcons, not the looser
    // single-part form accepted by the icon check.
    result.append(" icon=\"")
      .append(StringUtil.escapeXmlEntities(getIconName(node)))
      .append("\"");
    // The inherited flag appears only when true; static marks are never printed.
    if (isInherited(node)) {
      result.append(" inherited=\"true\"");
    }

    Object[] children = tree.getChildElements(node);
    if (children.length > 0) {
      result.append(">\n");
      for (Object child : children) {
        print(tree, (AbstractTreeNode<?>)child, indent + 1, result);
      }
      result.append("  ".repeat(Math.max(0, indent)));
      result.append("</node>\n");
    }
    else {
      result.append("/>\n");
    }
  }

  @NotNull
  private static String getIconName(AbstractTreeNode<?> node) {
    Icon icon = getIcon(node);
    String s = normalizeIconText(getAllIconText(icon));
    return s;
  }

  /**
   * Replaces known resource paths with tokens wherever they occur in the text, so it works on
   * single names and on joined strings alike.
   */
  private static String normalizeIconText(String text) {
    text = text.replace("icons/classes/ActionScriptClass.svg", "AS_CLASS_ICON")
      .replace("icons/classes/javaScriptClass.svg", "JS_CLASS_ICON")
      .replace("icons/classes/typeScriptClass.svg", "TS_CLASS_ICON")
      .replace("icons/classes/typescript_Interface.svg", "TS_INTERFACE_ICON")
      .replace("icons/classes/typescript_Module.svg", "TS_MODULE_ICON")
      .replace("toolbarDecorator/exportSmall.svg", "EXPORT_SMALL_ICON")
      .replace("nodes/c_plocal.svg", "Local");
    
    // The static read-write property icon is removed entirely. When it stands alone the result is
    // "", which getAllIconText then drops.
    text = text.replace("nodes/propertyReadWriteStatic.svg", "").trim();
    return switch (text) {
      case "AS_CLASS_ICON Local" -> {
        yield "AS_CLASS_ICON";
      }
      case "nodes/propertyRead.svg" -> "PROPERTY_READ_ICON";
      default -> text;
    };
  }

  /**
   * Looks for the platform static mark among all flattened parts of the node's icon, comparing
   * with equals. It fails the test when the node has no value or no presentation.
   */
  static boolean hasStaticModifier(@NotNull AbstractTreeNode<?> node) {
    TreeElement value = (TreeElement)node.getValue();
    TestCase.assertNotNull(value);
    ItemPresentation presentation = value.getPresentation();
    TestCase.assertNotNull(presentation);
    Icon icon = presentation.getIcon(true);
    return flattenIcon(icon).anyMatch(IconManager.getInstance().getPlatformIcon(PlatformIcons.StaticMark)::equals);
  }
}
