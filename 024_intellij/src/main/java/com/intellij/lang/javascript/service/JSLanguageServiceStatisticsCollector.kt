package com.intellij.lang.javascript.service

import com.intellij.openapi.components.Service

import java.util.concurrent.atomic.AtomicReference

/**
 * Language service invocation statistic, for now only response data
 */
@Service(Service.Level.APP)
class JSLanguageServiceStatisticsCollector {

  private val responseCollector = AtomicReference<JSLanguageServiceResponseStatistics>(EMPTY_RESPONSE_STATISTICS)

  /**
   * Response data is collected on the fly and consumed (and reset) by [pullResponseStatistics].
   */
  fun responseReceived(size: Long) {
    // updateAndGet may rerun this lambda under contention, so it must stay free of side effects.
    responseCollector.updateAndGet { JSLanguageServiceResponseStatistics(it.count + 1, it.totalSize + size) };
  }

  /**
   * Reading and resetting happen in one atomic step, so no response is counted twice or lost
   * between pulls.
   */
  fun pullResponseStatistics(): JSLanguageServiceResponseStatistics = responseCollector.getAndSet(EMPTY_RESPONSE_STATISTICS)

}
private val EMPTY_RESPONSE_STATISTICS = JSLanguageServiceResponseStatistics(0, 0)
