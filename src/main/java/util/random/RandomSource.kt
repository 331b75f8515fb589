package util.random

import com.google.android.gms.common.api.internal.X_2
import java.util.Random

class RandomSource : RandomProvider() {

    /**
     * getRandom casts whatever randoms.get() returns, so it must be a java.util.Random.
     */
    val randoms = X_2(1)

    override fun getRandom(): Random {
        return randoms.get() as Random
    }
}
