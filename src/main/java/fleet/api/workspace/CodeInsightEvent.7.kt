package fleet.api.workspace

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public sealed class CodeInsightEvent {

    public companion object

    /**
     * Serialized type name stays "EditorCreated"; changing it breaks reading existing events.
     */
    @Serializable
    @SerialName("EditorCreated")
    public data class EditorOpened(val editor: CodeInsightEditor) : CodeInsightEvent()

    @Serializable
    @SerialName("DocumentClosed")
    public class DocumentClosed : CodeInsightEvent()

}
