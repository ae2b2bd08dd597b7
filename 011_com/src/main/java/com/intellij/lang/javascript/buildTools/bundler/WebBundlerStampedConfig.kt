package com.intellij.lang.javascript.buildTools.bundler

/**
 * One evaluation of a config file: the config, the file's time stamp it was made from (-1 before the first
 * evaluation), the format version of the evaluator, the file's path, the directory it ran in and the bundler's id.
 */
class WebBundlerStampedConfig(
  val config: WebBundlerConfig = WebBundlerConfig(),
  val timestamp: Long = -1,
  val version: Int = 0,
  configPath: String? = null,
  val workingDir: String? = null,
  val bundlerId: String? = null,
) {
  val path: String? = configPath

  override fun toString(): String =
    "WebBundlerStampedConfig(path=$path, bundlerId=$bundlerId, timestamp=$timestamp, version=$version, workingDir=$workingDir, config=$config)"

  companion object {
    /** A placeholder that the next update evaluates: it has the context's path but no time stamp yet. */
    fun createConfigForEvaluation(context: WebBundlerConfigEvaluationContext): WebBundlerStampedConfig =
      WebBundlerStampedConfig(configPath = context.file.path, workingDir = context.workingDir, bundlerId = context.bundlerId)

    /** An empty config counted as up to date with the file, for a file that is not evaluated (it has syntax errors). */
    fun createEmptyUpToDateConfig(context: WebBundlerConfigEvaluationContext): WebBundlerStampedConfig =
      WebBundlerStampedConfig(WebBundlerConfig(), context.file.timeStamp, WebBundlerConfigExecutor.VERSION, context.file.path,
                              context.workingDir, context.bundlerId)
  }
}
