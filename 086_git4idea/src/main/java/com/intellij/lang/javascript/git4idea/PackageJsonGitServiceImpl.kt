/*
 * Finds the Git repository that holds a directory and returns the first URL of that repository's
 * remote named "origin".
 */
package com.intellij.lang.javascript.git4idea

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import git4idea.repo.GitRemote
import git4idea.repo.GitRepository
import git4idea.repo.GitRepositoryManager

class PackageJsonGitServiceImpl : PackageJsonGitService {
  override fun getDirOriginUrl(project: Project, dir: VirtualFile): String? {
    val repo: GitRepository = GitRepositoryManager.getInstance(project).getRepositoryForFile(dir) ?: return null
    // The name match is exact and case-sensitive; a missing repository or missing remote yields
    // null.
    val originRemote: GitRemote? = repo.remotes.firstOrNull { "origin" == it.name }
    return originRemote?.firstUrl
  }
}
