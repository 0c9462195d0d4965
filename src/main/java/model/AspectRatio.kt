package model

/**
 * A picture's shape as width to height, labelled "16:9".
 */
data class AspectRatio(val width: Int, val height: Int) {
    fun label(): String = "$width:$height"
}
