package app.aggregation;

/**
 * Marker of a spec that ties an aggregator to its aggregation type.
 */
public interface SpecBase {
}
