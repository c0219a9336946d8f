package app.aggregation;

/**
 * Агрегатор, который служит для агрегирования других {@link Aggregation}.
 *
 * @param <T> тип агрегирования, составляемого этим агрегатором.
 */
public interface Aggregator<T extends Aggregation> extends Aggregation {

    /**
     * Объединяет два агрегирования в составное агрегирование.
     *
     * @param base      базовое агрегирование составного агрегирования.
     * @param aggregate агрегирование, накладываемое на базу для создания составного агрегирования.
     * @return новое агрегирование, содержащее оба агрегирования.
     */
   T aggregate(T base, T aggregate);

    /**
     * Returns the spec that ties this aggregator to its aggregation type T, using the marker
     * interface below.
     */
    AggregatorSpec<T> getSpec();

    /**
     * Помеченный интерфейс, который используется для связывания агрегатора с его спецификацией.
     *
     * @param <T> тип агрегирования, к которому относится спецификация.
     */
    interface AggregatorSpec<T extends Aggregation> extends SpecBase {
    }
}
