/*
 * Declares an empty class with no fields or methods.
 */
package lib.utils.SmoothProgress;

public class SmoothProgressStartEvent {
}
