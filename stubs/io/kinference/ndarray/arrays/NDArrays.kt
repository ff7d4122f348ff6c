// Stand-in for KInference (io.kinference.ndarray.arrays): n-dimensional arrays that hold their shape and values.
package io.kinference.ndarray.arrays

interface NDArray {
  val shape: IntArray

  /** The values in row-major order. */
  val values: List<Any>
}

interface NumberNDArray : NDArray

/**
 * Values here are boxed into a List that is built once at construction, while KInference's arrays
 * keep their values in primitive tiled storage.
 */
abstract class ValuesNDArray(final override val shape: IntArray, init: (Int, IntArray) -> Any) : NDArray {
  final override val values: List<Any> = List(shape.fold(1, Int::times)) { init(it, indicesOf(it)) }

  private fun indicesOf(linear: Int): IntArray {
    val indices = IntArray(shape.size)
    var rest = linear
    for (d in shape.indices.reversed()) {
      indices[d] = rest % shape[d]
      rest /= shape[d]
    }
    return indices
  }

  operator fun get(vararg indices: Int): Any = values[indices.foldIndexed(0) { d, acc, i -> acc * shape[d] + i }]

  override fun toString(): String {
    fun render(dim: Int, offset: Int): String {
      if (dim == shape.size) return values[offset].toString()
      val stride = shape.drop(dim + 1).fold(1, Int::times)
      return (0 until shape[dim]).joinToString(", ", "[", "]") { render(dim + 1, offset + it * stride) }
    }
    return "array(${render(0, 0)})"
  }
}

class BooleanNDArray private constructor(shape: IntArray, init: (Int, IntArray) -> Boolean) : ValuesNDArray(shape, init) {
  companion object {
    @JvmName("invokeLinear")
    operator fun invoke(vararg shape: Int, init: (Int) -> Boolean) = BooleanNDArray(shape) { i, _ -> init(i) }
    operator fun invoke(vararg shape: Int, init: (IntArray) -> Boolean) = BooleanNDArray(shape) { _, indices -> init(indices) }
  }
}

class IntNDArray private constructor(shape: IntArray, init: (Int, IntArray) -> Int) : ValuesNDArray(shape, init), NumberNDArray {
  companion object {
    @JvmName("invokeLinear")
    operator fun invoke(vararg shape: Int, init: (Int) -> Int) = IntNDArray(shape) { i, _ -> init(i) }
    operator fun invoke(vararg shape: Int, init: (IntArray) -> Int) = IntNDArray(shape) { _, indices -> init(indices) }
  }
}

class LongNDArray private constructor(shape: IntArray, init: (Int, IntArray) -> Long) : ValuesNDArray(shape, init), NumberNDArray {
  companion object {
    @JvmName("invokeLinear")
    operator fun invoke(vararg shape: Int, init: (Int) -> Long) = LongNDArray(shape) { i, _ -> init(i) }
    operator fun invoke(vararg shape: Int, init: (IntArray) -> Long) = LongNDArray(shape) { _, indices -> init(indices) }
  }
}

class FloatNDArray private constructor(shape: IntArray, init: (Int, IntArray) -> Float) : ValuesNDArray(shape, init), NumberNDArray {
  companion object {
    @JvmName("invokeLinear")
    operator fun invoke(vararg shape: Int, init: (Int) -> Float) = FloatNDArray(shape) { i, _ -> init(i) }
    operator fun invoke(vararg shape: Int, init: (IntArray) -> Float) = FloatNDArray(shape) { _, indices -> init(indices) }
  }
}
