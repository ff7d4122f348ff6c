// The library's example: prints the batched, padded tensors of ai.grazie.utils.ki.TensorUtils' KDoc examples.
import ai.grazie.utils.ki.TensorUtils
import io.kinference.ndarray.arrays.NDArray

/**
 * Prints the title, the shape turned into a list for a readable print, then the array's own string
 * form.
 */
private fun show(title: String, array: NDArray) = println("$title shape=${array.shape.toList()} $array")

fun main() {
  // Inner lists of lengths 2 and 3, so the rows differ in length.
  show("2-D Boolean", TensorUtils.createBatchedBoolean2DArray(listOf(listOf(true, false), listOf(true, true, false))))
  show("2-D Long", TensorUtils.createInteger2DArray(listOf(listOf(1, 2, 3), listOf(1, 2, 3, 4, 5))))
  show("2-D Int32, empty inner list", TensorUtils.create2DInt32Array(listOf(listOf(), listOf(4, 5)), 9))
  // Two batch items holding two and one inner lists, of lengths 3, 1 and 5.
  show("3-D Long", TensorUtils.createInteger3DArray(listOf(listOf(listOf(1, 2, 3), listOf(1)), listOf(listOf(1, 2, 3, 4, 5)))))
  show("1-D Float", TensorUtils.create1DFloatArray(0.5f))
}
