/*
 * Counts coins or notes per denomination in ten slots. Slot i pairs with the face value at index i
 * of the array passed to getAmount, which sums count times value with TextUtils.addDouble, while
 * getNumber totals the pieces.
 */
package com.aldezo.selfpay.device;

import com.aldezo.selfpay.util.TextUtils;

import java.io.Serializable;
import java.util.Arrays;

/**
 * 现金面值数量，10位，每一种面值数量
 */
public class CashDenom implements Serializable {

    private int[] count = new int[10];

    public double getAmount(double[] demons) {
        double result = 0;
        if (demons != null && demons.length > 0) {

            for (int i = 0; i < demons.length; i++) {
                // For counts {2, 1} and values {0.5, 1}: 2 times 0.5 plus 1 times 1 gives 2.0.
                result = TextUtils.addDouble(result, getByIndex(i) * demons[i]);
            }
        }
        return result;
    }

    public int getNumber() {
        int result = 0;
        for (int i = 0; i < count.length; i++) {
            result += getByIndex(i);
        }
        return result;
    }

    public int getByIndex(int index) {
        return count[index];
    }

    public void setByIndex(int index, int value) {
        count[index] = value;
    }

    public void clear() {
        count = new int[10];
    }

    public int[] getCount() {
        return count;
    }

    public void setCount(int[] count) {
        this.count = count;
    }

    @Override
    public String toString() {
        return Arrays.toString(count);

    }
}
