/*
 * Checks how TensorUtils builds NDArrays from nested lists. Ragged rows are padded to the longest
 * row, 1-D inputs get a leading batch dimension of one, and an empty batch throws
 * IllegalArgumentException.
 */
package ai.grazie.utils.ki

import io.kinference.ndarray.arrays.NDArray
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class TensorUtilsTest {
  /**
   * Compares the shape and then the flat, row-major values.
   */
  private fun assertArray(shape: List<Int>, values: List<Any>, array: NDArray) {
    assertEquals(shape, array.shape.toList())
    assertEquals(values, array.values)
  }

  @Test
  fun `ragged lists are padded to the longest`() {
    // Rows [1, 2] and [3, 4, 5] give shape 2x3, and 0L fills the short row's third slot.
    assertArray(listOf(2, 3), listOf(1L, 2L, 0L, 3L, 4L, 5L), TensorUtils.createInteger2DArray(listOf(listOf(1, 2), listOf(3, 4, 5))))
    // The second argument, 7, is the pad value, so the empty first row becomes 7, 7.
    assertArray(listOf(2, 2), listOf(7, 7, 4, 5), TensorUtils.create2DInt32Array(listOf(listOf(), listOf(4, 5)), 7))
    assertArray(listOf(2, 2, 2), listOf(1L, 2L, 3L, 0L, 4L, 0L, 0L, 0L),
                TensorUtils.createInteger3DArray(listOf(listOf(listOf(1, 2), listOf(3)), listOf(listOf(4)))))
    assertArray(listOf(2, 2), listOf(true, false, false, false),
                TensorUtils.createBatchedBoolean2DArray(listOf(listOf(true), listOf(false, false))))
  }

  @Test
  fun `batched 1-D inputs get a batch dimension`() {
    assertArray(listOf(1, 3), listOf(4L, 5L, 6L), TensorUtils.createBatchedIntegerNDArray(listOf(4, 5, 6)))
    assertArray(listOf(1), listOf(0.5f), TensorUtils.create1DFloatArray(0.5f))
  }

  @Test
  fun `empty batch is refused`() {
    assertThrows<IllegalArgumentException> { TensorUtils.createInteger2DArray(emptyList()) }
  }
}
