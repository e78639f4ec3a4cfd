/*
 * Keeps objects in an array-backed min-heap ordered by float value, with a map from each object to
 * its node so that values can be changed or removed by object. The constructor builds the heap
 * bottom-up. extractMinimum, updateValue and deleteValue swap nodes and then sift up or down, and
 * switchNodes keeps each node's index field equal to its slot, which the map-based lookups rely
 * on.
 */
package edu.mitetix.compbio.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Binary Heap data structure.
 */
public class BinaryHeap {

    private Object[] _array;
    private HeapNode[] _heap;
    private int heap_size = 0;
    private int _length = 0;
    private boolean[] _mask; //indication of valid positions in _heap
    /**
     * Looked up by the objects' equals and hashCode; extracted or deleted objects stay mapped, and
     * their nodes hold NaN.
     */
    private Map _obj2node;

    /**
     * values[k] is paired with array[k], so values must be at least as long as array; if an object
     * appears twice, the map keeps its later node.
     */
    public BinaryHeap(float[] values, Object[] array) {
        _array = array;
        _mask = new boolean[array.length];
        _heap = new HeapNode[array.length];
        _obj2node = new HashMap();
        _length = array.length;
        for (int k = 0; k < _mask.length; k++) {
            _mask[k] = true;
            _heap[k] = new HeapNode(values[k], _array[k], k);
            _obj2node.put(_array[k], _heap[k]);
        }
        buildHeap();
    }

    /**
     * Returns the object having the minimum value.
     */
    public Object getMinimum() {
        return _heap[0].obj;
    }

    /**
     * Returns the value of the object having the minimum value.
     * @return
     */
    public float getMinimumValue() {
        return _heap[0].value;
    }

    /**
     * Extracts the object having the minimum value.
     */
    public Object extractMinimum() {
        HeapNode head = _heap[0];

        // Swapping the root with the last live slot and shrinking heap_size drops it from the
        // heap, and sifting down from 0 restores order.
        switchNodes(0, heap_size - 1);
        heap_size--;
        heapify(0);
        head.value = Float.NaN;
        return head.obj;
    }

    public float getValue(Object obj) {
        HeapNode node = (HeapNode) _obj2node.get(obj);
        return node.value;
    }

    public void updateValue(Object obj, float newValue) {
        HeapNode node = (HeapNode) _obj2node.get(obj);
        int ind = node.index;
        node.value = newValue;
        // A smaller value climbs toward the root, and heapify then sinks a larger one. For
        // example, with values [1,5,3], setting slot 2 to 0 gives parent(2)=0; since 0<1 it swaps
        // to slot 0, and heapify(0) finds no smaller child.
        while (ind > 0 && _heap[ind].value < _heap[parent(ind)].value) {
            switchNodes(ind, parent(ind));
            ind = parent(ind);
        }
        heapify(ind);
    }

    public void deleteValue(Object obj) {
        HeapNode node = (HeapNode) _obj2node.get(obj);
        int ind = node.index;
        node.value = Float.NaN;
        // The NaN node moves to the last live slot and is excluded by the decrement, then the node
        // moved into ind is sifted up or down.
        switchNodes(ind, heap_size - 1);
        heap_size--;
        while (ind > 0 && _heap[ind].value < _heap[parent(ind)].value) {
            switchNodes(ind, parent(ind));
            ind = parent(ind);
        }
        heapify(ind);
    }

    private void buildHeap() {
        heap_size = _length;
        // Starts at the last node with a child, so a length of 5 starts at 1, and each subtree is
        // heapified before its parent.
        for (int i = _length / 2 - 1; i >= 0; i--) {
            heapify(i);
        }
    }

    /**
     * Sifts the node at the given index down until the heap property holds.
     */
    private void heapify(int index) {
        int l = left(index);
        int r = right(index);
        int smallest = index;

        // A NaN value at index is treated as larger than its left child, so it sinks.
        if (l < heap_size && (_heap[l].value < _heap[index].value || Float.isNaN(_heap[index].value))) {
            smallest = l;
        }
        if (r < heap_size && (_heap[r].value < _heap[smallest].value || (l > heap_size && Float.isNaN(_heap[index].value)))) {
            smallest = r;
        }
        if (smallest == index) {
            return;
        }
        switchNodes(index, smallest);
        heapify(smallest);
    }

    private void switchNodes(int ind1, int ind2) {
        HeapNode temp = _heap[ind1];
        _heap[ind1] = _heap[ind2];
        _heap[ind2] = temp;
        _heap[ind1].index = ind1;
        _heap[ind2].index = ind2;
    }

    /**
     * Zero-based children sit at 2i+1 and 2i+2.
     */
    private int left(int index) {
        return 2 * (index + 1) - 1;
    }

    private int right(int index) {
        return 2 * (index + 1);
    }

    /**
     * Equals (i-1)/2 for i>0, so slots 1 and 2 both map to 0.
     */
    private int parent(int index) {
        return (index + 1) / 2 - 1;
    }

    private class HeapNode {
        float value;
        Object obj;
        int index;

        HeapNode(float value, Object obj, int index) {
            this.value = value;
            this.index = index;
            this.obj = obj;
        }

        public String toString() {
            return obj.toString() + " Index:" + index + " Value:" + value;
        }
    }
}
