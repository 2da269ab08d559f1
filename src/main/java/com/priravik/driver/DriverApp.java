/*
 * Declares an empty final class with no members or behaviour.
 */
package com.priravik.driver;

public final class DriverApp {
}
