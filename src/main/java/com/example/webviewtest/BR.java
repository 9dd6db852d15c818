/*
 * Holds one integer constant, _all, set to zero, and nothing else.
 */
package com.example.webviewtest;

public class BR {
  public static final int _all = 0;
}
