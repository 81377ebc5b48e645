/*
 * Stand-in for the collections library's immutable list, under the name the code uses: an
 * unmodifiable list.
 */
package collect;

import java.util.AbstractList;
import java.util.List;

public final class ReadOnlyList<E> extends AbstractList<E> {
    private final List<E> elements;

    private ReadOnlyList(List<E> elements) {
        this.elements = elements;
    }

    @SafeVarargs
    public static <E> ReadOnlyList<E> of(E... elements) {
        return new ReadOnlyList<>(List.of(elements));
    }

    @Override
    public E get(int index) {
        return elements.get(index);
    }

    @Override
    public int size() {
        return elements.size();
    }
}
