package ai.grazie.utils.ki

import io.kinference.ndarray.arrays.BooleanNDArray
import io.kinference.ndarray.arrays.FloatNDArray
import io.kinference.ndarray.arrays.IntNDArray
import io.kinference.ndarray.arrays.LongNDArray
import io.kinference.ndarray.arrays.NDArray
import io.kinference.ndarray.arrays.NumberNDArray

/**
 * Builders named "Integer" store 64-bit longs, while those named "Int32" keep 32-bit ints. Every
 * builder puts its values in row-major order.
 */
object TensorUtils {
    /**
     * Create a batched BooleanNDArray.
     *
     * @param data A boolean list with shape (1, N).
     * @return The created BooleanNDArray.
     *
     * Example:
     * ```kotlin
     * val data = listOf(true, false, true)
     * val batchedArray = createBatchedBoolean2DArray(data)
     * ```
     * ```
     * array(
     *      [
     *          [true, false, true]
     *      ]
     * )
     * ```
     */
    fun createBatchedBoolean2DArray(data: List<Boolean>): NDArray =
        BooleanNDArray.invoke(1, data.size) { i: Int -> data[i] }

    /**
     * Create a batched BooleanNDArray from a list of boolean lists.
     * Pad the sequences to the same length using the value at `paddingValue`.
     * paddingValue optional parameter, it has default value is "false".
     *
     * @param data A list of boolean lists with shape (M, N).
     * @param paddingValue The value used for padding.
     * @return The created BooleanNDArray.
     *
     * Example:
     * ```kotlin
     * val data = listOf(listOf(true, false), listOf(false, true, false))
     * val paddedInput = createBatchedBoolean2DArray(data, true)
     * ```
     * ```
     * array(
     *     [
     *         [true, false, true],
     *         [false, true, false]
     *     ]
     * )
     * ```
     */
    fun createBatchedBoolean2DArray(data: List<List<Boolean>>, paddingValue: Boolean = false): NDArray {
        // maxOf would throw NoSuchElementException on an empty batch. Empty rows are still
        // allowed, and if every row is empty the result has shape (M, 0).
        require(data.isNotEmpty())
        val maxLength = data.maxOf { it.size }
        // The initializer receives the element's index array, destructured as row and column. The
        // j bound stops shorter rows from being indexed past their end.
        return BooleanNDArray.invoke(data.size, maxLength) { (i, j): IntArray ->
            if (j < data[i].size) data[i][j] else paddingValue
        }
    }

    /**
     * Create a batched IntegerNDArray.
     *
     * @param data A list of integers with shape (1, N).
     * @return The created IntegerNDArray.
     *
     * Example:
     * ```kotlin
     * val data = listOf(1, 2, 3)
     * val batchedArray = createBatchedIntegerNDArray(data)
     * ```
     * ```
     * array(
     *     [
     *         [1, 2, 3]
     *     ]
     * )
     * ```
     */
    fun createBatchedIntegerNDArray(data: List<Int>): NumberNDArray =
        LongNDArray.invoke(1, data.size) { i: Int -> data[i].toLong() }

    /**
     * Create a IntegerNDArray from 2d integer list shape (N,M).
     * Pad the sequences to the same length using the value at `paddingIdx`.
     * paddingIdx optional with default = 0.
     *
     * @param data A list of integer lists to be padded into a 2D array.
     * @param paddingIdx The value used for padding.
     * @return The created IntegerNDArray.
     *
     * Example:
     * ```kotlin
     * val data = listOf(listOf(1, 2, 3), listOf(1, 2, 3, 4, 5))
     * val paddedInput = createInteger2DArray(data, 0)
     * ```
     * ```
     * array(
     *     [
     *         [1, 2, 3, 0, 0],
     *         [1, 2, 3, 4, 5]
     *     ]
     * )
     * ```
     */
    fun createInteger2DArray(data: List<List<Int>>, paddingIdx: Int = 0): NumberNDArray {
        require(data.isNotEmpty())
        // The padding is widened once here instead of once per padded element.
        val paddingLong = paddingIdx.toLong()
        val maxLength = data.maxOf { it.size }

        // Each row is padded on the right up to the longest row, so element order within a row is
        // preserved.
        return LongNDArray.invoke(data.size, maxLength) { (i, j): IntArray ->
            if (j < data[i].size) data[i][j].toLong() else paddingLong
        }
    }

    /**
     * Create a IntNDArray from 2d integer list shape (N,M).
     * Pad the sequences to the same length using the value at `paddingIdx`.
     * paddingIdx optional with default = 0.
     *
     * @param data A list of integer lists to be padded into a 2D array.
     * @param paddingIdx The value used for padding.
     * @return The created IntNDArray.
     *
     * Example:
     * ```kotlin
     * val data = listOf(listOf(1, 2, 3), listOf(1, 2, 3, 4, 5))
     * val paddedInput = create2DInt32Array(data, 0)
     * ```
     * ```
     * array(
     *     [
     *         [1, 2, 3, 0, 0],
     *         [1, 2, 3, 4, 5]
     *     ]
     * )
     * ```
     */
    fun create2DInt32Array(data: List<List<Int>>, paddingIdx: Int = 0): NumberNDArray {
        // With no require guard, an empty outer list makes maxOf throw NoSuchElementException
        // instead of IllegalArgumentException.
        val maxLength = data.maxOf { it.size }
        // Values stay 32-bit here, while the "Integer" builders widen to Long.
        return IntNDArray.invoke(data.size, maxLength) { (i, j): IntArray ->
            if (j < data[i].size) data[i][j] else paddingIdx
        }
    }

    /**
     * Create an IntegerNDArray from a 3d integer list.
     * Pad the sequences to the same length using the value at `paddingIdx`.
     *
     * @param data A list of integer lists, each containing integer lists to be padded into a 3D array.
     * @param paddingIdx The value used for padding.
     * @return The created IntegerNDArray.
     *
     * Example:
     * ```kotlin
     * val data = listOf(listOf(listOf(1, 2, 3), listOf(1)), listOf(listOf(1, 2, 3, 4, 5)))
     * val paddedInput = createInteger3DArray(data, 0)
     * ```
     * The created array will have a shape of (2, 2, 5):
     * ```
     * array(
     *     [
     *         [
     *             [1, 2, 3, 0, 0],
     *             [1, 0, 0, 0, 0]
     *         ],
     *         [
     *             [1, 2, 3, 4, 5],
     *             [0, 0, 0, 0, 0]
     *         ]
     *     ]
     * )
     * ```
     */
    fun createInteger3DArray(data: List<List<List<Int>>>, paddingIdx: Int = 0): NumberNDArray {
        // An empty batch fails here before maxOf can throw on it.
        require(data.isNotEmpty())
        // The padding is widened to Long once, outside the per-element lambda.
        val paddingLong = paddingIdx.toLong()
        val maxLength2Dim = data.maxOf { it.size }
        // A batch entry with no inner lists adds 0 rather than throwing, so the inner width is the
        // longest innermost list across the whole batch; in the documented example the widths 3, 1
        // and 5 give 5.
        val maxLength3Dim = data.maxOf { seq -> seq.maxOfOrNull { it.size } ?: 0 }

        // The j bound is checked before data[i][j] is read, so a missing inner list becomes a row
        // filled entirely with padding.
        return LongNDArray.invoke(data.size, maxLength2Dim, maxLength3Dim) { (i, j, k): IntArray ->
            if (j < data[i].size && k < data[i][j].size) data[i][j][k].toLong() else paddingLong
        }
    }

    /**
     * Create a 1D NDArray from an integer value.
     *
     * @param value The integer value for the 1D array.
     * @return The created IntegerNDArray.
     *
     * Example:
     * ```kotlin
     * val value = 7
     * val array1D = create1DIntegerArray(value)
     * ```
     * ```
     * array(
     *     [7]
     * )
     * ```
     */
    fun create1DIntegerArray(value: Int): NumberNDArray =
        LongNDArray.invoke(1) { _: Int -> value.toLong() }

    /**
     * Create a 1D NDArray from a float value.
     *
     * @param value The float value for the 1D array.
     * @return The created NDArray.
     *
     * Example:
     * ```kotlin
     * val value = 3.14f
     * val array = create1DFloatArray(value)
     * ```
     * ```
     * array(
     *     [3.14]
     * )
     * ```
     */
    fun create1DFloatArray(value: Float): NumberNDArray =
        FloatNDArray.invoke(1) { _: Int -> value }

    /**
     * Create a 1D NDArray from an integer array.
     *
     * @param array The integer array for the 1D array.
     * @return The created NDArray.
     *
     * Example:
     * ```kotlin
     * val data = intArrayOf(7)
     * val array1D = create1DInt32Array(data)
     * ```
     * ```
     * array(
     *     [7]
     * )
     * ```
     */
    fun create1DInt32Array(array: IntArray): NumberNDArray =
        IntNDArray.invoke(array.size) { i: Int -> array[i] }
}
