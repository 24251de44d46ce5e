/*
 * Declares an empty final class with no fields or methods of its own.
 */
package welnelin.iot.home;

public final class PlaceholderE {
}
