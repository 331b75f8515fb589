/*
 * Sequence over a step function; each iterator() call makes a new GeneratorIterator.
 */
package util.sequence

class GeneratorSequence<T : Any>(val nextFunction: (T) -> T) : Sequence<Any> {
    override fun iterator(): Iterator<Any> = GeneratorIterator(this)
}
