/*
 * Mutable holder for two package-visible int fields, low and high.
 */
package sasc.android.smartcardio;

final class IntPair {
    int low, high;
}
