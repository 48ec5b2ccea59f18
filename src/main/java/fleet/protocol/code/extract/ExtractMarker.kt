/*
 * Declares an empty marker class with no members or behavior.
 */
package fleet.protocol.code.extract

class ExtractMarker
