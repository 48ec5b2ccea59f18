package fleet.protocol.code.parameterInfo

import fleet.api.SourcePosition
import fleet.api.codeinsight.CodeInsightApi

/**
 * Both lookups may return null rather than an empty list. Callers must handle either.
 */
interface ParameterInfoApi : CodeInsightApi {


  /**
   * Extracts parameter information from the specified document location.
   */
  suspend fun getParameterInfo(position: SourcePosition): List<ParameterInfoResult>?

  /**
   * Extracts updated parameter information from the new document location given previous one
   * [previousPosition].
   */
  suspend fun getUpdatedParameterInfo(position: SourcePosition, previousPosition: SourcePosition): List<ParameterInfoResult>?

}
