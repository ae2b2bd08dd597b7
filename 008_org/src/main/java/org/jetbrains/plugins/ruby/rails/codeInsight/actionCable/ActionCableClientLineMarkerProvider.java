/*
 * Puts a gutter icon on client-side Action Cable references that resolve to a navigatable target,
 * and jumps to that target when the icon is clicked. ChannelNavigationHelper both finds the
 * reference for an element and performs the navigation, so the marker and its click handler agree
 * on the target. A Ruby class target gets the channel icon and tooltip. Any other target is
 * treated as an action and gets the view-to-action icon.
 */
package org.jetbrains.plugins.ruby.rails.codeInsight.actionCable;

import com.intellij.codeInsight.daemon.GutterIconNavigationHandler;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.psi.NavigatablePsiElement;
import com.intellij.psi.PsiElement;

import icons.RubyJavascriptDebuggerIcons;
import icons.RubyPsiApiIcons;

import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.RBundle;
import org.jetbrains.plugins.ruby.rails.codeInsight.daemon.StaticTooltipProvider;
import org.jetbrains.plugins.ruby.ruby.codeInsight.lineMarkers.RubyLineMarkerProviderDescriptor;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.classes.RClass;

public class ActionCableClientLineMarkerProvider extends RubyLineMarkerProviderDescriptor {

  /**
   * The click handler keeps no state: it works out the destination again from the clicked element
   * instead of storing the resolved target.
   */
  private static class NavigationHandler implements GutterIconNavigationHandler<PsiElement> {

    @Override
    public void navigate(MouseEvent e, PsiElement element) {
      ChannelNavigationHelper.switchToChannelOrAction(element);
    }
  }


  @Nullable
  @Override
  public LineMarkerInfo getLineMarkerInfo(@NotNull PsiElement element) {
    final ActionCableReference actionCableReference = ChannelNavigationHelper.getActionCableReference(element);
    if (actionCableReference == null) {
      return null;
    }
    final PsiElement resolveResult = actionCableReference.resolve();
    // This also covers a null resolve, since null is not an instance of any type, so unresolved
    // names get no marker.
    if (!(resolveResult instanceof NavigatablePsiElement)) {
      return null;
    }
    final String messageKey;
    final Icon icon;
    if (resolveResult instanceof RClass) {
      messageKey = "rails.action.cable.client.gutter.tooltip.text";
      icon = RubyJavascriptDebuggerIcons.Channel;
    }
    else {
      messageKey = "rails.action.cable.client.action.gutter.tooltip.text";
      icon = RubyPsiApiIcons.ViewToAction;
    }
    // The target's name fills the tooltip message, for example the channel class name when the
    // target is a channel.
    final String tooltip = RBundle.message(messageKey, ((NavigatablePsiElement)resolveResult).getName());

    return new LineMarkerInfo<PsiElement>(element,
                                          element.getTextRange(),
                                          icon,
                                          11,
                                          new StaticTooltipProvider(tooltip),
                                          new NavigationHandler(),
                                          GutterIconRenderer.Alignment.RIGHT);
  }

  /**
   * Left empty, because every marker is produced by getLineMarkerInfo.
   */
  @Override
  public void collectSlowLineMarkers(@NotNull List<PsiElement> elements, @NotNull Collection<LineMarkerInfo> result) {
  }

  @Nullable
  @Override
  public String getName() {
    return RBundle.message("rails.action.cable.client.gutter.title");
  }

  @Nullable
  @Override
  public Icon getIcon() {
    return RubyJavascriptDebuggerIcons.Channel;
  }
}
