/*
 * Adds gutter icons to Ruby classes that are Rails Action Cable channels and to methods that are
 * channel actions, and routes a click on either icon to the matching client-side code.
 * getLineMarkerInfo asks RailsChannel.fromClass or RailsChannelAction.fromMethod whether the
 * element qualifies, and builds a marker with a fixed tooltip and a new NavigationHandler for each
 * match. The handler sends class clicks to ChannelNavigationHelper.switchToOrCreateChannelClient
 * and method clicks to switchToChannelActionCall. It passes the mouse position so that a chooser
 * popup can open beside the icon.
 */
package org.jetbrains.plugins.ruby.rails.codeInsight.actionCable;

import com.intellij.codeInsight.daemon.GutterIconNavigationHandler;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.psi.PsiElement;
import com.intellij.ui.awt.RelativePoint;

import icons.RubyPsiApiIcons;

import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.RBundle;
import org.jetbrains.plugins.ruby.rails.codeInsight.daemon.StaticTooltipProvider;
import org.jetbrains.plugins.ruby.rails.model.RailsChannel;
import org.jetbrains.plugins.ruby.rails.model.RailsChannelAction;
import org.jetbrains.plugins.ruby.ruby.codeInsight.lineMarkers.RubyLineMarkerProviderDescriptor;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.classes.RClass;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.methods.RMethod;

public class ActionCableLineMarkerProvider extends RubyLineMarkerProviderDescriptor {
    @Override
    public @Nullable LineMarkerInfo getLineMarkerInfo(@NotNull PsiElement element) {
        // A null channel means the class is not an Action Cable channel, so it gets no marker;
        // otherwise the tooltip names the channel.
        if (element instanceof RClass clazz) {
            RailsChannel channel = RailsChannel.fromClass(clazz);
            if (channel == null) return null;
            return new LineMarkerInfo(element, element.getTextRange(), RubyPsiApiIcons.ActionToView, 11,
                    new StaticTooltipProvider(RBundle.message("rails.action.cable.gutter.tooltip.text", channel.getName())),
                    new NavigationHandler(), GutterIconRenderer.Alignment.RIGHT);
        }

        // Methods follow the same path, but the tooltip names the action instead of the channel.
        if (element instanceof RMethod method) {
            RailsChannelAction action = RailsChannelAction.fromMethod(method);
            if (action == null) return null;

            String tooltip = RBundle.message("rails.action.cable.action.gutter.tooltip.text", action.getName());

            return new LineMarkerInfo(element, element.getTextRange(), RubyPsiApiIcons.ActionToView, 11,
                    new StaticTooltipProvider(tooltip),
                    new NavigationHandler(), GutterIconRenderer.Alignment.RIGHT);
        }

        // Any element that is neither a class nor a method gets no marker.
        return null;
    }

    @Override
    public void collectSlowLineMarkers(@NotNull List<PsiElement> elements, @NotNull Collection<LineMarkerInfo> result) {
    }

    /**
     * The name and icon describe the provider as a whole, apart from the tooltips on each marker.
     */
    public @Nullable String getName() {
        return RBundle.message("rails.action.cable.gutter.title");
    }

    public @Nullable Icon getIcon() {
        return RubyPsiApiIcons.ActionToView;
    }

    /**
     * One handler type serves both marker kinds and tells them apart by the clicked element's
     * type.
     */
    public static class NavigationHandler implements GutterIconNavigationHandler<PsiElement> {
        @Override
        public void navigate(MouseEvent e, PsiElement elt) {
            RelativePoint point = new RelativePoint(e);

            // Anything that is not an RClass is cast to RMethod; this holds for markers built by
            // getLineMarkerInfo, which attaches the handler only to classes and methods.
            if (elt instanceof RClass clazz) {
                ChannelNavigationHelper.switchToOrCreateChannelClient(clazz, point);
            } else {
                ChannelNavigationHelper.switchToChannelActionCall((RMethod) elt, point);
            }
        }
    }
}
