/*
 * Represents a parsed ONBUILD instruction in the Dockerfile syntax tree as a PSI element built on
 * its AST node. Visitors reach it through the two accept overloads, which send Dockerfile-aware
 * visitors to a dedicated callback and others to the base behavior. Callers find the instruction
 * it carries through one nullable getter per instruction type, each a child lookup by interface.
 */
package com.intellij.plugins.docker.dockerFile.parser.impl;

import com.intellij.docker.dockerFile.parser.psi.impl.DockerPsiCompositeElementImpl;
import com.intellij.lang.ASTNode;
import com.intellij.plugins.docker.dockerFile.parser.psi.DockerFileAddOrCopyCommand;
import com.intellij.plugins.docker.dockerFile.parser.psi.DockerFileArgCommand;
import com.intellij.plugins.docker.dockerFile.parser.psi.DockerFileCmdCommand;
import com.intellij.plugins.docker.dockerFile.parser.psi.DockerFileEntrypointCommand;
import com.intellij.plugins.docker.dockerFile.parser.psi.DockerFileEnvCommand;
import com.intellij.plugins.docker.dockerFile.parser.psi.DockerFileExposeCommand;
import com.intellij.plugins.docker.dockerFile.parser.psi.DockerFileFromCommand;
import com.intellij.plugins.docker.dockerFile.parser.psi.DockerFileHealthCheckCommand;
import com.intellij.plugins.docker.dockerFile.parser.psi.DockerFileLabelCommand;
import com.intellij.plugins.docker.dockerFile.parser.psi.DockerFileMaintainerCommand;
import com.intellij.plugins.docker.dockerFile.parser.psi.DockerFileOnbuildCommand;
import com.intellij.plugins.docker.dockerFile.parser.psi.DockerFileRunCommand;
import com.intellij.plugins.docker.dockerFile.parser.psi.DockerFileShellCommand;
import com.intellij.plugins.docker.dockerFile.parser.psi.DockerFileStopSignalCommand;
import com.intellij.plugins.docker.dockerFile.parser.psi.DockerFileUserCommand;
import com.intellij.plugins.docker.dockerFile.parser.psi.DockerFileVisitor;
import com.intellij.plugins.docker.dockerFile.parser.psi.DockerFileVolumeCommand;
import com.intellij.plugins.docker.dockerFile.parser.psi.DockerFileWorkdirCommand;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * No getter returns a common supertype, so a caller that needs the wrapped instruction without
 * knowing its kind has to try the getters in turn until one is non-null.
 */
public class DockerFileOnbuildCommandImpl extends DockerPsiCompositeElementImpl implements
		DockerFileOnbuildCommand {

	/**
	 * Hands the AST node to the base class, whose findChildByClass the getters below depend on.
	 */
	public DockerFileOnbuildCommandImpl(ASTNode node) {
		super(node);
	}

	/**
	 * Typed entry point that calls visitOnbuildCommand, so a Dockerfile visitor can handle ONBUILD
	 * without its own type checks.
	 */
	public void accept(@NotNull DockerFileVisitor visitor) {
		visitor.visitOnbuildCommand(this);
	}

	@Override
	public void accept(@NotNull PsiElementVisitor visitor) {
		// A DockerFileVisitor is cast and routed to the typed overload, so visitOnbuildCommand
		// runs whichever overload is called; any other visitor, such as a generic tree walker,
		// gets the base behavior instead.
		if (visitor instanceof DockerFileVisitor) accept((DockerFileVisitor) visitor); else super.accept(visitor);
	}

	@Override
	@Nullable
	public DockerFileAddOrCopyCommand getAddOrCopyCommand() {
		// findChildByClass returns the first child implementing the interface, or null when there
		// is none; for an ONBUILD wrapping an ADD or COPY instruction this is non-null while the
		// other getters give null.
		return findChildByClass(DockerFileAddOrCopyCommand.class);
	}

	@Override
	@Nullable
	public DockerFileArgCommand getArgCommand() {
		return findChildByClass(DockerFileArgCommand.class);
	}

	@Override
	@Nullable
	public DockerFileCmdCommand getCmdCommand() {
		return findChildByClass(DockerFileCmdCommand.class);
	}

	@Override
	@Nullable
	public DockerFileEntrypointCommand getEntrypointCommand() {
		return findChildByClass(DockerFileEntrypointCommand.class);
	}

	@Override
	@Nullable
	public DockerFileEnvCommand getEnvCommand() {
		return findChildByClass(DockerFileEnvCommand.class);
	}

	@Override
	@Nullable
	public DockerFileExposeCommand getExposeCommand() {
		return findChildByClass(DockerFileExposeCommand.class);
	}

	@Override
	@Nullable
	public DockerFileFromCommand getFromCommand() {
		return findChildByClass(DockerFileFromCommand.class);
	}

	@Override
	@Nullable
	public DockerFileHealthCheckCommand getHealthCheckCommand() {
		return findChildByClass(DockerFileHealthCheckCommand.class);
	}

	@Override
	@Nullable
	public DockerFileLabelCommand getLabelCommand() {
		return findChildByClass(DockerFileLabelCommand.class);
	}

	@Override
	@Nullable
	public DockerFileMaintainerCommand getMaintainerCommand() {
		return findChildByClass(DockerFileMaintainerCommand.class);
	}

	@Override
	@Nullable
	public DockerFileOnbuildCommand getOnbuildCommand() {
		// Yields a nested ONBUILD child only if the parser placed one inside this element;
		// otherwise null, like the other getters.
		return findChildByClass(DockerFileOnbuildCommand.class);
	}

	@Override
	@Nullable
	public DockerFileRunCommand getRunCommand() {
		return findChildByClass(DockerFileRunCommand.class);
	}

	@Override
	@Nullable
	public DockerFileShellCommand getShellCommand() {
		return findChildByClass(DockerFileShellCommand.class);
	}

	@Override
	@Nullable
	public DockerFileStopSignalCommand getStopSignalCommand() {
		return findChildByClass(DockerFileStopSignalCommand.class);
	}

	@Override
	@Nullable
	public DockerFileUserCommand getUserCommand() {
		return findChildByClass(DockerFileUserCommand.class);
	}

	@Override
	@Nullable
	public DockerFileVolumeCommand getVolumeCommand() {
		return findChildByClass(DockerFileVolumeCommand.class);
	}

	@Override
	@Nullable
	public DockerFileWorkdirCommand getWorkdirCommand() {
		// Every getter searches the children again on each call instead of caching, so the result
		// follows the current tree after edits.
		return findChildByClass(DockerFileWorkdirCommand.class);
	}

}
