/*
 * Declares an empty public class with no fields or methods.
 */
package com.garroria.uv4.uvsc.wrapper;

public class UVSCWrapperDLL {
}
