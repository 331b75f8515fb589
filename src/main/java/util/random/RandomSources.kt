/*
 * Holds one process-wide RandomProvider, a RandomSource made on first access.
 */
package util.random

object RandomSources {
    val source: RandomProvider = RandomSource()
}
