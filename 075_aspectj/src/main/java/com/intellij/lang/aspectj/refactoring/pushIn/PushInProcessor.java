/*
 * Runs the Push In refactoring over a list of selected elements. findUsages feeds every selection
 * through one PushInVisitor, expanding project-home and module content-root directories into their
 * source roots and skipping directories outside sources. preprocessUsages splits the results into
 * inter-type usages and conflicts, adds name and reference conflicts, and stops when nothing was
 * found. The source and target of each inter-type usage become the writable elements.
 * performRefactoring hands the usages and the delete-aspects flag to a PushInProcessingTask run as
 * a modal progress task.
 */
package com.intellij.lang.aspectj.refactoring.pushIn;

import com.intellij.ide.projectView.impl.ProjectRootsUtil;
import com.intellij.lang.aspectj.AspectJBundle;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.EmptyRunnable;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewDescriptor;
import com.intellij.usageView.UsageViewUtil;
import com.intellij.util.SequentialModalProgressTask;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Push In refactoring processor
 */
public class PushInProcessor extends BaseRefactoringProcessor {
  private final List<PsiElement> myElements;
  private final boolean myDeleteAspects;

  public PushInProcessor(Project project, List<PsiElement> elements, boolean deleteAspects) {
    // EmptyRunnable is passed as the action to run after the refactoring, so nothing extra follows
    // it.
    super(project, EmptyRunnable.INSTANCE);
    myElements = elements;
    myDeleteAspects = deleteAspects;
  }

  @Override
  @NotNull
  protected UsageInfo[] findUsages() {
    final PushInVisitor visitor = new PushInVisitor();
    // One set shared by every selection, so a directory reached from several selections or roots
    // is visited only once.
    final Set<PsiDirectory> visited = ContainerUtil.newHashSet();
    for (PsiElement element : myElements) {
      collectUsages(element, visitor, visited);
    }
    final UsageInfo[] infos = UsageViewUtil.toUsageInfoArray(visitor.getUsages());
    return infos;
  }

  private static void collectUsages(PsiElement element, PushInVisitor visitor, Set<PsiDirectory> visited) {
    if (element instanceof PsiDirectory) {
      final PsiDirectory directory = (PsiDirectory)element;
      // Set.add returns false for a directory already seen, which also stops cycles between roots
      // and content roots.
      if (!visited.add(directory)) {
        return;
      }
      final Project project = directory.getProject();
      // A project home is not visited directly; its place is taken by every content source root of
      // the project.
      if (ProjectRootsUtil.isProjectHome(directory)) {
        final VirtualFile[] roots = ProjectRootManager.getInstance(project).getContentSourceRoots();
        collectUsages(visitor, visited, directory, roots);
        return;
      }
      else if (ProjectRootsUtil.isModuleContentRoot(directory)) {
        final Module module = ProjectRootManager.getInstance(project).getFileIndex().getModuleForFile(directory.getVirtualFile());
        final VirtualFile[] roots = ModuleRootManager.getInstance(module).getSourceRoots();
        collectUsages(visitor, visited, directory, roots);
        return;
      }
      else if (!ProjectRootsUtil.isSourceRoot(directory) && !ProjectRootsUtil.isInSource(directory)) {
        return;
      }
    }
    element.accept(visitor);
  }

  private static void collectUsages(PushInVisitor visitor, Set<PsiDirectory> visited, PsiDirectory directory, VirtualFile[] roots) {
    final PsiManager psiManager = directory.getManager();
    for (VirtualFile root: roots) {
      final PsiDirectory rootDirectory = psiManager.findDirectory(root);
      assert rootDirectory != null : root;
      // A root equal to the directory being expanded is already in the visited set, so recursing
      // would return at once; it is visited directly instead.
      if (rootDirectory.equals(directory)) {
        rootDirectory.accept(visitor);
      }
      else {
        collectUsages(rootDirectory, visitor, visited);
      }
    }
  }

  @Override
  protected boolean preprocessUsages(@NotNull Ref<UsageInfo[]> refUsages) {
    // The superclass step can veto first, in which case no filtering or conflict checks run.
    if (!super.preprocessUsages(refUsages)) return false;

    final Collection<InterTypeUsageInfo> filtered = ContainerUtil.newArrayListWithCapacity(refUsages.get().length);
    final MultiMap<PsiElement, String> conflicts = new MultiMap<>();

    for (UsageInfo usage : refUsages.get()) {
      if (usage instanceof InterTypeUsageInfo) {
        filtered.add((InterTypeUsageInfo)usage);
      }
      else if (usage instanceof ConflictUsageInfo) {
        conflicts.putValue(usage.getElement(), ((ConflictUsageInfo)usage).getMessage());
      }
      else {
        // Usages of any other kind are reported as conflicts rather than silently dropped.
        conflicts.putValue(usage.getElement(), "Unknown usage of element " + usage.getElement());
      }
    }

    PushInConflictsUtil.checkNameConflicts(filtered, conflicts);
    PushInConflictsUtil.checkReferenceConflicts(filtered, conflicts);
    // With neither inter-type usages nor conflicts there is nothing to push in, so an error dialog
    // is shown and the refactoring is abandoned.
    if (filtered.isEmpty() && conflicts.isEmpty()) {
      final String message = AspectJBundle.message("action.push.in.nothing.found");
      CommonRefactoringUtil.showErrorMessage(PushInHandler.getRefactoringName(), message, "Using_the_Push_ITDs_In_refactoring", myProject);
      return false;
    }
    // No conflicts means every usage was an inter-type usage, so the original array is kept
    // unchanged.
    if (conflicts.isEmpty()) {
      return true;
    }
    // With conflicts, the usages are narrowed to inter-type ones so conflict entries never reach
    // performRefactoring; if none remain, null is passed to showConflicts.
    UsageInfo[] usages = UsageViewUtil.toUsageInfoArray(filtered);
    refUsages.set(usages);
    return showConflicts(conflicts, usages.length > 0 ? usages : null);
  }

  @Override
  @NotNull
  protected UsageViewDescriptor createUsageViewDescriptor(@NotNull UsageInfo[] usages) {
    return new MyUsageViewDescriptor(PsiUtilCore.toPsiElementArray(myElements), usages);
  }

  @Override
  @NotNull
  protected Collection<? extends PsiElement> getElementsToWrite(@NotNull final UsageViewDescriptor descriptor) {
    // A set, so a source or target shared by several usages is listed only once.
    final Collection<PsiElement> elementsToWrite = ContainerUtil.newHashSet();
    // The cast relies on createUsageViewDescriptor always building a MyUsageViewDescriptor.
    for (UsageInfo usage : ((MyUsageViewDescriptor)descriptor).getUsages()) {
      if (usage instanceof InterTypeUsageInfo) {
        elementsToWrite.add(((InterTypeUsageInfo)usage).getSource());
        elementsToWrite.add(((InterTypeUsageInfo)usage).getTarget());
      }
    }
    return elementsToWrite;
  }

  @Override
  protected String getCommandName() {
    return AspectJBundle.message("action.push.in.title");
  }

  @Override
  protected void performRefactoring(@NotNull UsageInfo[] usages) {
    final SequentialModalProgressTask progressTask =
      new SequentialModalProgressTask(myProject, PushInHandler.getRefactoringName(), false);
    progressTask.setMinIterationTime(200);
    progressTask.setTask(new PushInProcessingTask(usages, progressTask, myDeleteAspects));
    ProgressManager.getInstance().run(progressTask);
  }

  /**
   * Besides the UsageViewDescriptor contract it keeps the usages, which getElementsToWrite reads
   * back to find the sources and targets.
   */
  private static class MyUsageViewDescriptor implements UsageViewDescriptor {
    private final PsiElement[] myElements;
    private final UsageInfo[] myUsages;

    public MyUsageViewDescriptor(PsiElement[] elements, UsageInfo[] usages) {
      myUsages = usages;
      myElements = elements;
    }

    @Override
    @NotNull
    public PsiElement[] getElements() {
      return myElements;
    }

    @NotNull
    public UsageInfo[] getUsages() {
      return myUsages;
    }

    @Override
    public String getProcessedElementsHeader() {
      // The header count is the number of selected elements, not the number of usages.
      return AspectJBundle.message("action.push.in.preview.sources", myElements.length);
    }

    @Override
    public String getCodeReferencesText(int usagesCount, int filesCount) {
      return AspectJBundle.message("action.push.in.preview.usages", usagesCount, filesCount);
    }

    @Override
    public String getCommentReferencesText(int usagesCount, int filesCount) {
      // Null means no text is shown for references found in comments.
      return null;
    }
  }
}
