/*
 * Parses Dockerfile text into an AST and checks which instruction nodes the parser builds, how
 * stage names in COPY --from resolve, and how a stage rename edits files. The helper parse builds
 * a file from text and checks that the tree gives back the exact input. The helper composites
 * reduces a node to its non-leaf children as "TYPE text" strings, so one assertion can compare a
 * whole instruction list. The helper child fetches a required child or fails with context. The
 * on-disk tests open a project on a temporary directory and load the Dockerfile through the local
 * file system and the PSI manager before resolving or renaming.
 */
package com.intellij.docker.dockerFile.parser;

import com.intellij.docker.dockerFile.DockerLanguage;
import com.intellij.docker.dockerFile.DockerPsiFile;
import com.intellij.lang.ASTNode;
import com.intellij.lang.impl.PsiBuilderImpl;
import com.intellij.plugins.docker.dockerFile.lexer.DockerTokenTypes;
import com.intellij.plugins.docker.dockerFile.parser.impl.DockerFileOnbuildCommandImpl;
import com.intellij.plugins.docker.dockerFile.parser.psi.DockerFileAddOrCopyCommand;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.tree.IElementType;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.IncorrectOperationException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Dockerfile text through the registered parser definition: lexer, the grammar's parser, command PSI. */
class DockerParserDefinitionTest {
  /**
   * Comparing the root's text with the input checks that the parser neither drops nor adds
   * characters, so comments, line continuations and the trailing newline must all survive in the
   * tree.
   */
  private static ASTNode parse(String text) {
    DockerPsiFile file = assertInstanceOf(DockerPsiFile.class,
                                          PsiFileFactory.getInstance(null).createFileFromText("Dockerfile", DockerLanguage.INSTANCE, text));
    ASTNode root = file.getNode();
    assertSame(DockerParserDefinition.FILE, root.getElementType());
    assertEquals(text, root.getText());
    return root;
  }

  /** The node types of the node's children that are not single tokens, with their text. */
  private static List<String> composites(ASTNode node) {
    List<String> result = new ArrayList<>();
    // Only direct children are visited, walked through their next siblings; nested structure is
    // reached by calling this again on a child.
    for (ASTNode child = node.getFirstChildNode(); child != null; child = child.getTreeNext()) {
      // Leaves have no first child and are skipped, so keywords, whitespace, newlines and the
      // leading comment never appear. For example, the ENV command reduces to its two
      // declarations.
      if (child.getFirstChildNode() != null) result.add(child.getElementType() + " " + child.getText());
    }
    return result;
  }

  private static ASTNode child(ASTNode node, IElementType type) {
    // Returns the first direct child of that type; the failure message names the type and the
    // parent's text so a missing node can be traced.
    ASTNode child = node.findChildByType(type);
    assertNotNull(child, type + " in " + node.getText());
    return child;
  }

  @Test
  void dockerfileTextBecomesItsCommands() {
    // The input mixes a comment, a backslash continuation, quoted ENV values, a COPY nested in
    // ONBUILD and CMD in JSON form.
    ASTNode root = parse("# build stage\nFROM ubuntu:20.04 AS build\nRUN apt-get update && \\\n  make install\n" +
                         "ENV A=1 B=\"x $HOME\"\nONBUILD COPY --from=build /a/b.txt /c/\nCMD [\"make\", \"test\"]\n");
    // The RUN entry spans the backslash and newline, so a continuation does not end an
    // instruction, while each instruction's text stops before its own closing newline.
    assertEquals(List.of("FROM_COMMAND FROM ubuntu:20.04 AS build",
                         "RUN_COMMAND RUN apt-get update && \\\n  make install",
                         "ENV_COMMAND ENV A=1 B=\"x $HOME\"",
                         "ONBUILD_COMMAND ONBUILD COPY --from=build /a/b.txt /c/",
                         "CMD_COMMAND CMD [\"make\", \"test\"]"), composites(root));
    // The stage declaration holds the AS keyword as well as the name.
    assertEquals("AS build", child(child(root, DockerTokenTypes.FROM_COMMAND), DockerTokenTypes.FROM_STAGE_DECLARATION).getText());
    // The quoted value holds a space but stays inside one declaration, so only the whitespace
    // between pairs splits them.
    assertEquals(List.of("ENV_REGULAR_DECLARATION A=1", "ENV_REGULAR_DECLARATION B=\"x $HOME\""),
                 composites(child(root, DockerTokenTypes.ENV_COMMAND)));

    ASTNode onbuild = child(root, DockerTokenTypes.ONBUILD_COMMAND);
    // The ONBUILD node's PSI exposes the wrapped instruction as an add-or-copy command.
    assertInstanceOf(DockerFileAddOrCopyCommand.class, assertInstanceOf(DockerFileOnbuildCommandImpl.class, onbuild.getPsi()).getAddOrCopyCommand());
    // Whitespace ends a path: the option's value and the two sources stay apart.
    assertEquals(List.of("REGULAR_OPTION --from=build", "FILE_OR_URL /a/b.txt", "FILE_OR_URL /c/"),
                 composites(child(onbuild, DockerTokenTypes.ADD_OR_COPY_COMMAND)));
    // Each JSON array element becomes a string literal with its quotes; the brackets and commas
    // stay leaves.
    assertEquals(List.of("STRING_LITERAL \"make\"", "STRING_LITERAL \"test\""),
                 composites(child(child(root, DockerTokenTypes.CMD_COMMAND), DockerTokenTypes.PARAMETERS_IN_JSON_FORM)));
  }

  @Test
  void aCopyFromAStageResolvesToTheStageOfItsFrom() {
    // One named stage, one unnamed stage, and four COPY lines: a name in other case, index 0,
    // index 1, and a --chown option.
    ASTNode root = parse("FROM node AS build\nRUN make\nFROM alpine\nCOPY --from=BUILD /out /app\nCOPY --from=0 /x /y\nCOPY --from=1 /x /y\n" +
                         "COPY --chown=build /x /y\n");
    ASTNode stage = child(child(root, DockerTokenTypes.FROM_COMMAND), DockerTokenTypes.FROM_STAGE_DECLARATION);
    List<Object> resolved = new ArrayList<>();
    // Only the top-level COPY nodes are visited, in file order, so the expected list lines up with
    // the four COPY lines.
    for (ASTNode node = root.getFirstChildNode(); node != null; node = node.getTreeNext()) {
      if (node.getElementType() != DockerTokenTypes.ADD_OR_COPY_COMMAND) continue;
      // The first option of each COPY supplies its references.
      PsiReference[] references = child(node, DockerTokenTypes.REGULAR_OPTION).getPsi().getReferences();
      // "none" marks an option with no reference, which differs from a reference that resolves to
      // null.
      resolved.add(references.length == 0 ? "none" : references[0].resolve());
    }
    // By the stage's name (without case), by the index of its FROM; the second FROM declares no stage; only --from refers.
    assertEquals(Arrays.asList(stage.getPsi(), stage.getPsi(), null, "none"), resolved);
  }

  @Test
  void aLowerCaseAsInADockerfileOnDiskNamesTheStageThatCopyFromResolvesTo(@TempDir Path dir) throws IOException {
    // The stage keyword is written in lower case.
    Path dockerfile = Files.writeString(dir.resolve("Dockerfile"), "FROM node:20 as build\nRUN npm ci\nFROM nginx\nCOPY --from=build /app/dist /srv\n");
    Project project = ProjectManager.getInstance().openProject(dir);
    // The file is reached through the project's virtual file system and PSI manager rather than
    // built from text.
    PsiFile file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByIoFile(dockerfile.toFile()));
    ASTNode root = assertInstanceOf(DockerPsiFile.class, file).getNode();
    ASTNode stage = child(child(root, DockerTokenTypes.FROM_COMMAND), DockerTokenTypes.FROM_STAGE_DECLARATION);
    // The declaration keeps the keyword's case as written.
    assertEquals("as build", stage.getText());
    PsiReference[] references = child(child(root, DockerTokenTypes.ADD_OR_COPY_COMMAND), DockerTokenTypes.REGULAR_OPTION).getPsi().getReferences();
    // Resolution must return the very same PSI element as the declaration.
    assertSame(stage.getPsi(), references[0].resolve());
  }

  @Test
  void renamingAStageRenamesItsAsNameAndItsUsesInItsOwnDockerfileOnDisk(@TempDir Path dir) throws IOException {
    // The stage is used twice, and both uses must change.
    Path dockerfile = Files.writeString(dir.resolve("Dockerfile"),
                                        "FROM node AS build\nRUN make\nFROM nginx\nCOPY --from=build /app/dist /srv\nCOPY --from=build /app/conf /etc\n");
    // A second Dockerfile in a subdirectory declares a stage with the same name; it must stay
    // untouched.
    String other = "FROM golang AS build\nFROM alpine\nCOPY --from=build /bin/app /app\n";
    Path otherDockerfile = Files.writeString(Files.createDirectory(dir.resolve("api")).resolve("Dockerfile"), other);
    Project project = ProjectManager.getInstance().openProject(dir);
    PsiFile file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByIoFile(dockerfile.toFile()));
    // The rename starts from the element that the first COPY's reference resolves to, which is the
    // declaration.
    PsiElement stage = child(child(file.getNode(), DockerTokenTypes.ADD_OR_COPY_COMMAND), DockerTokenTypes.REGULAR_OPTION).getPsi()
      .getReferences()[0].resolve();
    RenamePsiElementProcessor processor = RenamePsiElementProcessor.forElement(stage);
    // Turns every found reference into the usage objects that the processor's rename needs.
    UsageInfo[] usages = processor.findReferences(stage, false).stream()
      .map(reference -> processor.createUsageInfo(stage, reference, reference.getElement())).toArray(UsageInfo[]::new);
    // A name with a space is rejected; the final text shows that this attempt changed nothing.
    assertThrows(IncorrectOperationException.class, () -> processor.renameElement(stage, "my stage", usages, null));
    // PSI edits must run inside a write command action.
    WriteCommandAction.runWriteCommandAction(project, () -> processor.renameElement(stage, "compile", usages, null));
    // Saving flushes the edited document to disk so that reading the file sees the rename.
    FileDocumentManager.getInstance().saveAllDocuments();
    assertEquals("FROM node AS compile\nRUN make\nFROM nginx\nCOPY --from=compile /app/dist /srv\nCOPY --from=compile /app/conf /etc\n",
                 Files.readString(dockerfile));
    assertEquals(other, Files.readString(otherDockerfile));
  }

  @Test
  void aBrokenInstructionKeepsTheNextOne() {
    // A keyword counts only first on a line: "run" in the arguments is a word.
    ASTNode root = parse("FROM alpine AS\nRUN npm run build\nEXPOSE 80\n");
    // "AS" without a name still yields a FROM command, and the lines after it parse as usual.
    assertEquals(List.of("FROM_COMMAND FROM alpine AS", "RUN_COMMAND RUN npm run build", "EXPOSE_COMMAND EXPOSE 80"),
                 composites(root));
    // The error node sits inside the stage declaration rather than ending the FROM command.
    assertNotNull(child(root, DockerTokenTypes.FROM_COMMAND).findChildByType(DockerTokenTypes.FROM_STAGE_DECLARATION)
                    .findChildByType(PsiBuilderImpl.ERROR_ELEMENT));
  }
}
