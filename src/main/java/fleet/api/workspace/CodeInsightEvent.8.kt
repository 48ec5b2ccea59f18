package fleet.api.workspace

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class CodeInsightEvent {
    @Serializable
    @SerialName("EditorCreated")
    class EditorOpened : CodeInsightEvent()

    @Serializable
    @SerialName("EditorClosed")
    data class EditorClosed(val editor: CodeInsightEditor) : CodeInsightEvent() {
        /**
         * Equality depends only on editor, which keeps it consistent with hashCode below.
         */
        override fun equals(other: Any?): Boolean {
            if (this !== other) {
                if (other !is CodeInsightEvent.EditorClosed) {
                    return false
                }
                if (
                !editor.equals(
                        other.editor
                    )
                ) {
                    return false
                }
            }
            return true
        }

        override fun hashCode(): Int = editor.hashCode()

        override fun toString(): String = "EditorClosed(editor=$editor)"
    }
}
