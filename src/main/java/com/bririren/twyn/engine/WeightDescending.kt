package com.bririren.twyn.engine

/** Sort candidate word ids by descending weight. */
class WeightDescending(private val weight: DoubleArray) : Comparator<Int> {
    /**
     * Arguments are swapped so heavier words sort first; equal weights tie.
     */
    override fun compare(left: Int, right: Int): Int = (weight[right]).compareTo(weight[left])
}
