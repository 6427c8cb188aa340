/*
 * Plain holder for a bit string and its bit count, set and read through accessors; no code here
 * checks that numBits matches the string's length.
 */
package com.caldefen.android.internal.vguard.models;

public class Table {

  private String bits;
  private int numBits;

  public Table() {}

  public String getBits() {
    return bits;
  }

  public int getNumBits() {
    return numBits;
  }

  public void setBits(String bits) {
    this.bits = bits;
  }

  public void setNumBits(int numBits) {
    this.numBits = numBits;
  }
}
