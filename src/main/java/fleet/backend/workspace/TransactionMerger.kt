/*
 * Combines two transaction batches into one, with the first batch's entries ahead of the second's.
 */
package fleet.backend.workspace

import fleet.api.workspace.CodeInsightTransaction

internal class TransactionMerger : Function2<
    ArrayList<CodeInsightTransaction>,
    ArrayList<CodeInsightTransaction>,
    ArrayList<CodeInsightTransaction>>
  {
  override operator fun invoke(
    a: ArrayList<CodeInsightTransaction>,
    b: ArrayList<CodeInsightTransaction>,
  ): ArrayList<CodeInsightTransaction> {
    // Appends to a in place instead of copying, and leaves b unchanged.
    a.addAll(b)
    return a
  }
}
