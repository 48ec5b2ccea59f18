/*
 * Declares an empty class with no members or state.
 */
package fleet.api.workspace.document

public class DocumentMarker
