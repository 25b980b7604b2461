/*
 * Holds a main method that ignores its arguments and returns at once.
 */
package com.ralnoro.spark.ep.drivers;

public class ParquetExample {
    
    public static void main(String[] args) {
    }
}
