package app.aggregation;

/**
 * Marker of an aggregation that an {@link Aggregator} combines.
 */
public interface Aggregation {
}
