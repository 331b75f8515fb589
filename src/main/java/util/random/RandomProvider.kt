/*
 * Abstract supplier of a java.util.Random, obtained through getRandom().
 */
package util.random

import java.util.Random

abstract class RandomProvider {
    abstract fun getRandom(): Random
}
