/*
 * Declares an empty abstract class, with no fields or methods at all.
 */
package com.lorvevel.liblinker;

public abstract class AbstractLinkerStub {
}
