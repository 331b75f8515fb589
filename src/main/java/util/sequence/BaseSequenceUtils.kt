/*
 * Declares an empty abstract class with no members.
 */
package util.sequence

abstract class BaseSequenceUtils
