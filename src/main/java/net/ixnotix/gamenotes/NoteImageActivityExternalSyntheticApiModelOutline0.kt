/*
 * Declares an empty class in the app package with no members.
 */
package net.ixnotix.gamenotes

class NoteImageActivityExternalSyntheticApiModelOutline0
