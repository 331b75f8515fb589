/*
 * Gives each calling thread its own Random, created on that thread's first getRandom call.
 */
package util.random

import java.util.Random

class RandomSource : RandomProvider() {

    /**
     * Gives each thread its own java.util.Random.
     */
    val randoms = object : ThreadLocal<Random>() {
        override fun initialValue(): Random = Random()
    }

    override fun getRandom(): Random {
        return randoms.get()
    }
}
