package com.google.android.gms.common.api.internal

import java.util.Random

/**
 * Gives each thread its own java.util.Random; RandomSource creates it with index 1.
 */
class X_2(val index: Int) : ThreadLocal<Random>() {
    override fun initialValue(): Random = Random()
}
