// Stand-in for the host: helpers over the upload roots of a target environment request.
package com.intellij.execution.target.value

import com.intellij.execution.target.TargetEnvironment.UploadRoot
import com.intellij.execution.target.TargetEnvironmentRequest
import java.nio.file.Path

object TargetEnvironmentFunctions {
  /**
   * The upload root of the request holding the local path (the nearest one where roots nest) and the path below it,
   * joined with the target's separator; "." when the path is the root itself. Null when no root holds it.
   */
  @JvmStatic
  fun getUploadRootForLocalPath(request: TargetEnvironmentRequest, localPath: Path): Pair<UploadRoot, String>? {
    val normalized = localPath.toAbsolutePath().normalize()
    val root = request.uploadVolumes
                 .filter { normalized.startsWith(it.localRootPath.toAbsolutePath().normalize()) }
                 .maxByOrNull { it.localRootPath.toAbsolutePath().normalize().nameCount } ?: return null
    val relative = root.localRootPath.toAbsolutePath().normalize().relativize(normalized)
    if (relative.toString().isEmpty()) return root to "."
    return root to relative.joinToString(request.targetPlatform.platform.fileSeparator.toString())
  }
}
