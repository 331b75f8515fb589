/*
 * Unit tests of the util helpers: the per-thread Random from RandomSource, the endless
 * GeneratorSequence fed by RandomIntFunction, and the toList extension from SequenceUtils.
 */
package util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import util.random.RandomSource
import util.sequence.GeneratorSequence
import util.sequence.RandomIntFunction
import util.sequence.SequenceUtils.Companion.toList
import java.util.Random

class UtilTest {

    @Test
    fun randomSourceGivesOneRandomPerThread() {
        val source = RandomSource()
        val mine = source.getRandom()
        assertSame(mine, source.getRandom())
        var other: Random? = null
        // join() waits for the thread, so other is set before it is compared.
        Thread { other = source.getRandom() }.apply { start(); join() }
        assertNotSame(mine, other)
    }

    @Test
    fun generatorSequenceGivesEndlessRandomIntsFrom65536() {
        val iterator = GeneratorSequence(RandomIntFunction()).iterator()
        repeat(1000) {
            assertTrue(iterator.hasNext())
            assertTrue(iterator.next() as Int >= 65536)
        }
        // take(5) bounds the endless sequence so count() can finish.
        assertEquals(5, GeneratorSequence(RandomIntFunction()).take(5).count())
    }

    @Test
    fun toListGivesEmptySingleOrOrderedList() {
        // The explicit import of the SequenceUtils toList outranks the standard library one, and
        // its empty result must be the emptyList() instance itself.
        assertSame(emptyList<Int>(), emptySequence<Int>().toList())
        assertEquals(listOf(7), sequenceOf(7).toList())
        val many = sequenceOf(3, 1, 2).toList()
        assertTrue(many is ArrayList)
        assertEquals(listOf(3, 1, 2), many)
    }
}
