/*
 * Declares an empty package-private final class with no members.
 */
package com.lanviza;

final class EmptyHolder {
}
