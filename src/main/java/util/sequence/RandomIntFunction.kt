/*
 * Ignores its argument and returns a random Int from 65536 to Int.MAX_VALUE.
 */
package util.sequence

import util.random.RandomSources

class RandomIntFunction : (Any) -> Any {

    override fun invoke(it: Any): Any {
        return RandomSources.source.getRandom().nextInt(2147418112) + 65536
    }

}
