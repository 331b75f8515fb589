package util.sequence

import util.random.RandomSources

class GeneratorIterator<T : Any>(val sequence: GeneratorSequence<T>) : Iterator<Any> {

    /**
     * -2 means nothing drawn yet, -1 means the value was consumed, and 1 means a value is ready.
     * advance always sets 1, so hasNext is always true.
     */
    var state = -2
    var value: Any? = null

    // The first value is drawn directly from the random source, later ones from the sequence's next function
    private fun advance() {
        value = when {
            // Values run from 65536 to 2147483647.
            state == -2 -> RandomSources.source.getRandom().nextInt(2147418112) + 65536
            else -> (sequence.nextFunction as RandomIntFunction).invoke(value!!)
        }
        state = 1
    }

    override fun hasNext(): Boolean {
        when {
            state < 0 -> advance()
        }
        return state == 1
    }

    override fun next(): Any {
        when {
            state < 0 -> advance()
        }
        when {
            state == 0 -> throw NoSuchElementException()
        }
        val result = value!!
        state = -1
        return result
    }
}
