/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.example.webviewtest;

public class DataBindingTriggerClass {
}
