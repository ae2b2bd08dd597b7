/*
 * Builds the tree-node presentation of a database object and answers data-key lookups for such
 * nodes. updatePresentation clears the presentation, then sets the icon and name, and styles the
 * name through handleErrors. It next lets the description service for the element's DBMS family
 * add its own parts, appends a gray collapsed-namespace suffix, and puts any object comment into
 * the tooltip. handleErrors and addTooltip share the presentation's tooltip, which is built up in
 * pieces that are joined as one HTML string. getData maps navigation and PSI requests to the node
 * itself or to the element found in its data source.
 */
package com.intellij.database.view;

import com.intellij.database.Dbms;
import com.intellij.database.dataSource.LocalDataSource;
import com.intellij.database.dataSource.validation.DataSourceProblem;
import com.intellij.database.dataSource.validation.DatabaseConfigValidator;
import com.intellij.database.model.DasNamespace;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.DescriptionService;
import com.intellij.database.model.ModelFacade;
import com.intellij.database.model.basic.BasicElement;
import com.intellij.database.model.basic.BasicSourceAware;
import com.intellij.database.psi.DbDataSource;
import com.intellij.database.psi.DbPresentation;
import com.intellij.database.psi.DbPsiFacade;
import com.intellij.database.util.DbImplUtil;
import com.intellij.database.util.QNameUtil;
import com.intellij.ide.projectView.PresentationData;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiElement;
import com.intellij.ui.JBColor;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.ui.UIUtil;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DbNodeDescriptor {
  public static void updatePresentation(PresentationData presentation, DasObject element, Project project) {
    // Clearing first lets the same presentation be updated again without stacking old text
    // fragments and tooltip parts.
    presentation.clear();
    Icon icon = element instanceof DbDataSource ? ((DbDataSource)element).getIcon() : DbPresentation.getIcon(element);
    presentation.setIcon(icon);
    String nodeText = DbPresentation.getPresentableName(element, false);
    presentation.setPresentableText(nodeText);
    // handleErrors must run before addText because it returns the style for the name; it may also
    // already add driver and connection lines to the tooltip.
    SimpleTextAttributes style = handleErrors(presentation, element);
    presentation.addText(StringUtil.isEmpty(nodeText) ? "<unnamed>" : nodeText, style);

    // Elements that are not BasicElement fall back to the description service of the UNKNOWN
    // family.
    Dbms family = element instanceof BasicElement ? DbImplUtil.getDbms((BasicElement)element) : Dbms.UNKNOWN;
    DescriptionService service = ModelFacade.forDbms(family).getDescriptionService();
    service.updatePresentation(project, element, presentation);

    if (element instanceof DbDataSource || element instanceof DasNamespace) {
      appendCollapsedNamespaces(presentation, element, project);
    }
    String comment = element.getComment();
    // The comment is cut to at most 2000 characters with an ellipsis, then XML-escaped and wrapped
    // in pre. Passing true puts it ahead of the tooltip lines handleErrors added earlier.
    if (comment != null && comment.length() > 0) {
      addTooltip(presentation, true, "<pre>" + StringUtil.escapeXml(StringUtil.shortenTextWithEllipsis(comment, 2000, 0, true)) + "</pre>");
    }
  }

  private static void appendCollapsedNamespaces(PresentationData presentation, DasObject element, Project project) {
    DatabaseViewOptions options = DatabaseView.getDatabaseView(project).getViewOptions();
    // With SHOW_INTERMEDIATE on, root is the element itself, so no suffix is added. Only data
    // sources and namespaces are ever passed in, so the last branch just keeps the element.
    DasObject root = options.SHOW_INTERMEDIATE ? element :
                     element instanceof DbDataSource ? DatabaseStructure.getTopSingleRoot((DbDataSource)element, options) :
                     element instanceof DasNamespace ? DatabaseStructure.getTopSingleRoot(element, options) : element;
    // When the top single root differs from the element, its qualified name is appended in gray
    // parentheses after the node text.
    if (root != element) {
      String textExt = QNameUtil.getQualifiedName(root);
      if (StringUtil.isNotEmpty(textExt)) {
        presentation.addText(" (" + textExt + ")", getGrayAttrs());
      }
    }
  }

  private static SimpleTextAttributes handleErrors(PresentationData presentation, Object element) {
    boolean hasErrors = false;
    boolean hasWarnings = false;
    // -1 means "no connection count to show": the element is not a local data source, or it is not
    // connected.
    int connectionCount = -1;
    if (element instanceof DbDataSource && ((DbDataSource)element).getDelegate() instanceof LocalDataSource) {
      LocalDataSource dataSource = (LocalDataSource)((DbDataSource)element).getDelegate();
      // If the source cannot be connected to, it counts as both an error and a warning, and
      // validator problems are not checked.
      hasWarnings = hasErrors = !DbImplUtil.canConnectTo(dataSource);
      if (!hasErrors) {
        for (DataSourceProblem problem : DatabaseConfigValidator.getProblems(element, null)) {
          DataSourceProblem.Level level = problem.getLevel();
          if (level == DataSourceProblem.Level.WARNING) {
            hasWarnings = true;
          }
          else if (level == DataSourceProblem.Level.ERROR) {
            // An error problem also sets the warning flag, so errors always imply warnings.
            hasWarnings = hasErrors = true;
          }
        }
      }
      Project project = ((DbDataSource)element).getProject();
      connectionCount = DbImplUtil.isConnected(project, dataSource) ? DbImplUtil.getActiveConnectionCount(dataSource) : -1;
    }
    else if (element instanceof BasicSourceAware) {
      hasErrors = ((BasicSourceAware)element).isInvalid();
    }

    // Unnamed objects start from gray. The wavy underline is red when there are errors and orange
    // when there are only warnings.
    SimpleTextAttributes style = element instanceof DasObject && DbPresentation.isUnnamed((DasObject)element) ?
                                 getGrayAttrs() : SimpleTextAttributes.REGULAR_ATTRIBUTES;
    if (hasErrors || hasWarnings) {
      SimpleTextAttributes waved = new SimpleTextAttributes(SimpleTextAttributes.STYLE_WAVED, null,
                                                            hasErrors ? JBColor.RED : JBColor.ORANGE);
      style = SimpleTextAttributes.merge(style, waved);
    }
    // The driver hint is added only for a local data source that has errors and no driver files.
    if (hasErrors && element instanceof DbDataSource && ((DbDataSource)element).getDelegate() instanceof LocalDataSource &&
        !DbImplUtil.hasDriverFiles((LocalDataSource)((DbDataSource)element).getDelegate())) {
      addTooltip(presentation, false, "Database driver files not found, open Properties to download");
    }

    // A connected source with zero active connections still gets a "0 connections" tooltip line
    // but no bold. For example, 2 active connections give bold text and "2 connections".
    if (connectionCount >= 0) {
      if (connectionCount > 0) {
        style = SimpleTextAttributes.merge(style, SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES);
      }
      addTooltip(presentation, false, connectionCount + " " + StringUtil.pluralize("connection", connectionCount));
    }

    return style;
  }

  /**
   * Joins a new tooltip part to the current one with "<p><p>". before chooses whether it goes in
   * front or behind, and the result has a single leading html tag. For example, current "<html>A"
   * with "B" added after gives "<html>A<p><p>B".
   */
  private static void addTooltip(PresentationData presentation, boolean before, String tooltip) {
    String cur = presentation.getTooltip();
    String result;
    if (StringUtil.isEmpty(cur)) {
      result = tooltip;
    }
    else {
      String separator = "<p><p>";
      cur = StringUtil.trimStart(cur, "<html>");
      result = before ? tooltip + separator + cur : cur + separator + tooltip;
    }
    presentation.setTooltip(result.startsWith("<html>") ? result : "<html>" + result);
  }

  /**
   * Picks the gray variant that matches whether the Darcula theme is active.
   */
  public static SimpleTextAttributes getGrayAttrs() {
    return UIUtil.isUnderDarcula() ? SimpleTextAttributes.GRAY_ATTRIBUTES : SimpleTextAttributes.GRAYED_ATTRIBUTES;
  }

  /**
   * For a DasObject, both navigation and PSI requests first need the owning data source and yield
   * null if there is none. A DasObject that is already Navigatable is returned as is for
   * navigation. Other nodes are returned only when they already implement the requested type, and
   * any other key gives null.
   */
  public static @Nullable Object getData(@NotNull @NonNls String dataId, Project project, Object node) {
    if (node instanceof DasObject) {
      if (CommonDataKeys.NAVIGATABLE.is(dataId) || CommonDataKeys.PSI_ELEMENT.is(dataId)) {
        DbDataSource dataSource = DbPsiFacade.getInstance(project).findDataSource((DasObject)node);
        if (dataSource == null) return null;
        if (CommonDataKeys.NAVIGATABLE.is(dataId)) {
          return node instanceof Navigatable ? node : DbImplUtil.findElement(dataSource, (DasObject)node);
        }
        else if (CommonDataKeys.PSI_ELEMENT.is(dataId)) {
          return DbImplUtil.findElement(dataSource, (DasObject)node);
        }
      }
    }
    else {
      if (CommonDataKeys.NAVIGATABLE.is(dataId) && node instanceof Navigatable) return node;
      if (CommonDataKeys.PSI_ELEMENT.is(dataId) && node instanceof PsiElement) return node;
    }
    return null;
  }
}
