/*
 * Supplies Go to Related items that link Rails Action Cable channels in Ruby with their client
 * scripts. It first needs a module for the element and Rails app paths for that module. A file
 * that RailsChannel recognises as a channel lists the client scripts, and a JavaScript file under
 * the channel client directory lists the channels. Both lists come from scanning only the direct
 * children of one configured directory, and every match there is listed, not only the one that
 * fits the current file.
 */
package org.jetbrains.plugins.ruby.rails.codeInsight.actionCable;

import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.navigation.GotoRelatedItem;
import com.intellij.navigation.GotoRelatedProvider;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.util.ArrayUtil;

import icons.RubyJavascriptDebuggerIcons;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.RBundle;
import org.jetbrains.plugins.ruby.rails.RailsUtil;
import org.jetbrains.plugins.ruby.rails.actions.navigation.RailsRelatedFilesProvider;
import org.jetbrains.plugins.ruby.rails.facet.RailsFacetUtil;
import org.jetbrains.plugins.ruby.rails.facet.configuration.StandardRailsPaths;
import org.jetbrains.plugins.ruby.rails.model.RailsChannel;

public class ActionCableGotoRelatedProvider extends GotoRelatedProvider {

  /**
   * Extensions of client scripts in lower case; the check lowercases each file's extension before
   * comparing.
   */
  private static final String[] CHANNEL_CLIENT_FILE_EXTENSION = new String[]{"coffee", "js"};

  @NotNull
  @Override
  public List<? extends GotoRelatedItem> getItems(@NotNull DataContext context) {
    // With no file in the context there is nothing to relate, so an empty list is returned.
    final PsiFile file = CommonDataKeys.PSI_FILE.getData(context);
    if (file != null) {
      final List<? extends GotoRelatedItem> items = getItems(file);
      return items;
    }
    final List<? extends GotoRelatedItem> relatedItems = Collections.emptyList();
    return relatedItems;
  }

  @NotNull
  @Override
  public List<? extends GotoRelatedItem> getItems(@NotNull PsiElement element) {
    // Each early exit below returns an empty list: when there is no module, no Rails paths, or a
    // file that is neither a channel nor a client script.
    final Module module = ModuleUtilCore.findModuleForPsiElement(element);
    if (module == null) {
      final List<? extends GotoRelatedItem> relatedItems = Collections.emptyList();
      return relatedItems;
    }
    StandardRailsPaths paths = RailsFacetUtil.getRailsAppPaths(module);
    if (paths == null) {
      final List<? extends GotoRelatedItem> relatedItems = Collections.emptyList();
      return relatedItems;
    }
    PsiFile psiFile = element.getContainingFile();
    RailsChannel possibleChannel = psiFile != null ? RailsChannel.fromFile(psiFile) : null;
    final List<? extends GotoRelatedItem> relatedItems;
    if (possibleChannel != null) {
      relatedItems = getRelatedItemsForChannel(possibleChannel, paths);
      return relatedItems;
    }

    if (psiFile instanceof JSFile && RailsUtil.isUnderChannelClientDirectory(psiFile)) {
      relatedItems = getRelatedItemsForChannelClient(psiFile, paths);
      return relatedItems;
    }
    relatedItems = Collections.emptyList();
    return relatedItems;
  }

  private static List<? extends GotoRelatedItem> getRelatedItemsForChannelClient(@NotNull final PsiFile jsFile, StandardRailsPaths paths) {
    final VirtualFileManager vfManager = VirtualFileManager.getInstance();

    VirtualFile channelsDir = vfManager.findFileByUrl(paths.getChannelsRootURL());
    // A missing, deleted or non-directory channels root yields no items.
    if (channelsDir == null || !channelsDir.exists() || !channelsDir.isDirectory()) {
      return Collections.emptyList();
    }
    final Project project = jsFile.getProject();
    // only the first item gets a mnemonic
    boolean mnemonicUsed = false;
    List<GotoRelatedItem> result = new ArrayList<GotoRelatedItem>();
    for (VirtualFile file : channelsDir.getChildren()) {
      if (file.isDirectory()) {
        continue;
      }
      // Only the base name is tested, and case-sensitively: chat_channel.rb passes as
      // chat_channel, while ChatChannel.rb fails because of the capital C, and so does chat.rb.
      if (!file.getNameWithoutExtension().endsWith("channel")) {
        continue;
      }
      final PsiFile channelFile = PsiManager.getInstance(project).findFile(file);
      if (channelFile == null) {
        continue;
      }
      // Files named like channels are still skipped unless RailsChannel can build a channel from
      // them, and the item then points at the channel's Ruby class rather than at the file.
      final RailsChannel channel = RailsChannel.fromFile(channelFile);
      if (channel == null) {
        continue;
      }
      result.add(new RailsRelatedFilesProvider.RailsGotoRelatedItem(channel.getRClass(),
                                                                    RBundle.message("rails.action.cable.channel"),
                                                                    RubyJavascriptDebuggerIcons.Channel,
                                                                    mnemonicUsed ? -1 : 7));
      mnemonicUsed = true;
    }
    return result;
  }

  private static List<? extends GotoRelatedItem> getRelatedItemsForChannel(@NotNull RailsChannel channel, StandardRailsPaths paths) {
    final VirtualFileManager vfManager = VirtualFileManager.getInstance();

    final String assetChannelPath = paths.getChannelClientsRootURL();
    VirtualFile channelJavascriptDir = vfManager.findFileByUrl(assetChannelPath);
    // A null or non-directory client root yields no items.
    if (channelJavascriptDir == null || !channelJavascriptDir.isDirectory()) {

      return Collections.emptyList();
    }
    // only the first item gets a mnemonic
    boolean mnemonicUsed = false;
    List<GotoRelatedItem> result = new ArrayList<GotoRelatedItem>();
    for (VirtualFile file : channelJavascriptDir.getChildren()) {
      final String extension = file.getExtension();
      // Skips subdirectories and files whose lowercased extension is not coffee or js: room.coffee
      // and room.JS pass, while room.erb and a README with no extension do not.
      if (file.isDirectory()
          ||
          extension == null
          ||
          !ArrayUtil.contains(extension.toLowerCase(), CHANNEL_CLIENT_FILE_EXTENSION)) {
        continue;
      }
      // Files are resolved in the project of the channel's app, because no PsiElement from the
      // request is passed in.
      final PsiFile channelClientPsiFile = PsiManager.getInstance(channel.getApp().getProject()).findFile(file);
      if (channelClientPsiFile == null) {
        continue;
      }
      // Each item takes the file's own icon, unlike channel items, which use the fixed channel
      // icon.
      result.add(new RailsRelatedFilesProvider.RailsGotoRelatedItem(channelClientPsiFile,
                                                                    RBundle.message("rails.action.cable.channel.client"),
                                                                    channelClientPsiFile.getIcon(0),
                                                                    mnemonicUsed ? -1 : 7));
      mnemonicUsed = true;
    }
    return result;
  }
}
