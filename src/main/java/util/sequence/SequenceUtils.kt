/*
 * Drains a sequence into a list. It returns emptyList for zero elements, listOf for one element
 * and a fresh ArrayList otherwise.
 */
package util.sequence

abstract class SequenceUtils : BaseSequenceUtils() {
    companion object {

        @JvmStatic
        fun <T : Any> Sequence<T>.toList(): List<T> {
            val iterator = this.iterator()
            when {
                !iterator.hasNext() -> return emptyList()
            }
            val first = iterator.next()
            when {
                !iterator.hasNext() -> return listOf<T>(first)
            }
            val result = ArrayList<T>()
            result.add(first)
            // Pulls every remaining element, so an endless sequence never returns.
            while (iterator.hasNext()) {
                result.add(iterator.next())
            }
            return result
        }
    }

}
