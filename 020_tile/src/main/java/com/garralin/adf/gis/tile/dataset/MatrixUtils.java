/*
 * Static helpers for row-major matrix work: toMatrix reshapes a flat array, multiply handles
 * general 2D matrices, and multiplyMatrix4 multiplies two flattened 4×4 matrices.
 */
package com.garralin.adf.gis.tile.dataset;

/**
 * 矩阵运算工具类（一维数组转矩阵、矩阵相乘）
 */
public class MatrixUtils {

    MatrixUtils() {

    }

    //拉平的一维数组->二维矩阵
    public static double[][] toMatrix(double[] arrays, int w, int h) {
        // Fills w rows of h entries in order, so {1,2,3,4,5,6} with w=2, h=3 gives
        // {{1,2,3},{4,5,6}}; any length other than w*h throws.
        if (arrays.length != w * h) {
            throw new IllegalArgumentException("参数有误!");
        }
        // 将数组按行转换为矩阵
        double[][] res = new double[w][h];
        int index = 0;
        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                res[i][j] = arrays[index];
                index++;
            }
        }
        return res;
    }

    public static double[][] multiply(double[][] a, double[][] b) {
        // The result has a.length rows and b[0].length columns; each a[row][col] is multiplied
        // across row col of b, giving the usual product when a's column count equals b's row
        // count.
        double[][] c = new double[a.length][b[0].length];
        for (int row = 0; row < a.length; row++) {
            for (int col = 0; col < a[row].length; col++) {
                for (int k = 0; k < b[col].length; k++) {
                    c[row][k] += a[row][col] * b[col][k];
                }
            }
        }
        return c;
    }

    // 两个按行拉平的4×4矩阵相乘
    public static double[] multiplyMatrix4(double[] a, double[] b) {
        // Entry (i,j) sits at index i*4+j, e.g. c[6] = a[4]*b[2] + a[5]*b[6] + a[6]*b[10] +
        // a[7]*b[14].
        double[] c = new double[16];

        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 4; ++j) {
                c[i * 4 + j] = 0.0;
                for (int k = 0; k < 4; ++k) {
                    c[i * 4 + j] += a[i * 4 + k] * b[k * 4 + j];
                }
            }
        }

        return c;
    }
}
