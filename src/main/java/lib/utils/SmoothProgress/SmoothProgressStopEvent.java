package lib.utils.SmoothProgress;

/**
 * Pair of SmoothProgressStartEvent; like it, the type alone carries the meaning.
 */
public class SmoothProgressStopEvent {
}
