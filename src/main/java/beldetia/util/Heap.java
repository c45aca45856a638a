package beldetia.util;

import com.beldetia.common.annotations.RemovalDate;
import com.beldetia.common.annotations.SubjectToRemoval;

/**
 * Binary heap class.
 * @deprecated
*/
@SubjectToRemoval(date = RemovalDate.JUL_01_2025)
@Deprecated
public class Heap
{
  public static final int MIN_HEAP = 1;
  public static final int MAX_HEAP = 2;

  public static class HeapException extends RuntimeException {
    public HeapException(String msg) {
      super(msg);
    }
  }

  private static class Node {
    public float weight;
    public Object data;


    Node(float weight, Object data) {
      this.weight = weight;
      this.data = data;
    }

    public void set(float weight, Object data) {
      this.weight = weight;
      this.data = data;
    }

    @Override
    public String toString() {
      return "(" + weight + "," + data + ")";
    }
  }

  private int type = MIN_HEAP;
  private Node[] heap = null;
  /** current heap size */
  private int size = 0;

    /**
     * Creates the heap with the given maximum capacity.
     * The heap will keep its capacity even if there are
     * less elements in it.
     * @param maxCapacity the maximum capacity.
     */
  public Heap(int maxCapacity) {
    heap = new Node[maxCapacity];
  }

    /**
     * Creates the heap with the given maximum capacity and type.
     * The heap will keep its capacity even if there are
     * less elements in it.
     * @param maxCapacity the maximum capacity.
     * @param type The type of the heap. Can be {@link #MIN_HEAP} or {@link #MAX_HEAP}
     */
    public Heap(int maxCapacity, int type) {
    heap = new Node[maxCapacity];
    this.type = type;
  }

    /**
     * Creates the heap from the given weights.
     * The number of elements in the heap is the length of the
     * given array.
     * @param weights the element weights.
     */
  public Heap(float[] weights) {
    heap = new Node[weights.length];
    build(weights, null);
  }

    /**
     * Creates a heap from the given weights and data.
     * The number of elements in the heap is the length of the
     * given array.
     * @param weights the element weights.
     * @param data the data
     */
  public Heap(float[]weights, Object[] data) {
    heap = new Node[weights.length];
    build(weights, data);
  }

    /**
     * Creates a heap from the given weights and data with the given type.
     * The number of elements in the heap is the length of the
     * given array.
     * @param weights the element weights.
     * @param data the data
     * @param type the type of the heap.
     */
  public Heap(float[] weights, Object[] data, int type) {
    heap = new Node[weights.length];
    this.type = type;
    build(weights, data);
  }

    /**
     * Inserts an element into the heap.
     * If the heap is full, that is the maximum capacity
     * is reached then the new element is inserted only
     * if it should be in the heap (min order), or if
     * the maximum element should go out of the heap.
     * @param weight the weight of the element.
     * @param data the data object.
     * @throws HeapException if an error occurs
     */
  public void insert(float weight, Object data) throws HeapException {
    int ip;

    // When full, the new weight replaces the maximal (minimal) element only if it orders before
    // it; otherwise the insertion is silently dropped.
    if (size == heap.length) {
      ip = 0;
      for (int i = 1; i < size; i++) {
        if (ordered(ip, i)) ip = i;
      }
      if (!ordered(weight, ip)) {
        // Heap is full and the new element should not be inserted
        return;
      }
      heap[ip].set(weight, data);
    } else {
      heap[ip = size++] = new Node(weight, data);
    }
    up(ip);
  }

    /**
     * Inserts an element into the heap.
     * If the heap is full, that is the maximum capacity
     * is reached then the new element is inserted only
     * if it should be in the heap (min order), or if
     * the maximum element should go out of the heap.
     * @param weight the weight of the element.
     * @throws HeapException if an error occurs
     */
  public void insert(float weight) throws HeapException {
    insert(weight, null);
  }

    /**
     * Finds the minimal (maximal) element in the heap.
     * @return the minimal (maximal) element.
     * @throws HeapException if and error occurs.
     */
  public float findMin() throws HeapException {
    if (size == 0) {
      throw new HeapException("Empty heap");
    }
    return heap[0].weight;
  }

    /**
     * Returns the data of the minimal (maximal) element.
     * @return the data of the minimal (maximal) element.
     * @throws HeapException if and error occurs.
     */
  public Object getMinData() throws HeapException {
    if (size == 0) {
      throw new HeapException("Empty heap");
    }
    return heap[0].data;
  }

  /**
   * Returns the data associated to the node at position index.
   * @return The data of the given element.
   * @param index The position of the given node.
   */
  public Object getData(int index) {
     if (size == 0) {
      throw new HeapException("Empty heap");
    }
    return heap[index].data;
  }

    /**
     * Deletes the element with the minimal (maximal) value in
     * the heap and restructure the heap.
     * @throws HeapException if an error occurs
     */
  public void deleteMin() throws HeapException {

    if (size == 0) {
      throw new HeapException("Empty heap");
    }
    // The last element fills the root and sinks down to restore heap order.
    heap[0] = heap[--size];
    down(0);
  }

    /**
     * Sets the new weight value for the element with the
     * given index and restructure the heap.
     * @param i the index of the element.
     * @param newValue the new weight value.
     * @throws HeapException if and error occurs.
     */
  public void decreaseKey(int i, float newValue) throws HeapException {

    if (i >= size) {
      throw new HeapException("Index out of range");
    }
    // A value that orders before the old one (smaller in a min heap, larger in a max heap) moves
    // up; any other is sifted down.
    boolean moveUp = (type == MIN_HEAP) ? (newValue < heap[i].weight) : (newValue > heap[i].weight);
    heap[i].weight = newValue;
    if (moveUp) up(i);
    else down(i);
  }

    /**
     * Deletes the element with the given index and restructure
     * the heap.
     * @param i the index of the element
     * @throws HeapException if an error occurs.
     */
  public void delete(int i) throws HeapException {
    if (i >= size) {
      throw new HeapException("Index out of range");
    }
    heap[i] = heap[--size];
    if (size == 0) return;
    // The last element may order before or after the deleted one's parent and children.
    up(i);
    down(i);
  }

    /**
     * Deletes the element with the given index without restructure
     * the heap. After the deletion the heap must be restructured
     * explicitly by calling {@link #heapify()} .
     * @param i the index of the element
     */
  public void deleteNoSort(int i) {
    // Leaves the heap order possibly broken until heapify is called.
    if (size > 0) heap[i] = heap[--size];
  }

    /**
     * Restructure the heap.
     */
  public void heapify() {
    build();
  }

    /**
     * The current size of the heap.
     * @return the current size of the heap.
     */
  public int size() {
    return size;
  }

    /**
     * The maximum capacity of the heap
     * @return the maximum capacity of the heap
     */
  public int getMaxCapacity() {
    return heap.length;
  }

  public void clear() {
    for (int i = 0; i < size; i++) {
      heap[i] = null;
    }
    size = 0;
  }

  private void build(float[] weights, Object[] data) {
    for (int i = 0; i < heap.length; i++) {
      heap[i] = new Node(weights[i], (data != null) ? data[i] : null);
    }
    size = heap.length;
    build();
  }

  private void build() {
    // Sifts down each position from size / 2 to the root, so children are processed before
    // parents.
    for (int i = size / 2; i >= 0; i--) {
      down(i);
    }
  }


  private void down(int i) {
    int m;

    // If node i has no children
    if (2*i + 1 >= size) return;

    m = min(i);
    if (m != i) {
      swap(i, m);
      down(m);
    }
  }

  private int min(int parent) {
    // Children of i are at 2i + 1 and 2i + 2, and the parent of i is (i - 1) / 2.
    int left = 2*parent + 1;
    int m;

    if (left >= size) return parent;
    int right = left + 1;

    // "parent" has only one child
    if (right >= size)
      return (!ordered(parent, left)) ? left : parent;

    m = (!ordered(left, right)) ? right : left;
    return (!ordered(parent, m)) ? m : parent;
  }

  private void up(int i) {
    if (i == 0) return;

    int parent = (i - 1)/2;
    if (!ordered(parent, i)) {
      swap(parent, i);
      up(parent);
    }
  }

  private boolean ordered(int parent, int child) {
    float pw = heap[parent].weight;
    float cw = heap[child].weight;
    // For a min heap the parent must not be greater than the child; for a max heap it must not be
    // smaller; equal weights count as ordered.
    return (type == MIN_HEAP) ? (pw <= cw) : (pw >= cw);
  }

  private boolean ordered(float weigth, int index) {
    float w = heap[index].weight;
    return (type == MIN_HEAP) ? (weigth <= w) : (weigth >= w);
  }

  private void swap(int parent, int child) {
    Node w = heap[parent];
    heap[parent] = heap[child];
    heap[child] = w;
  }

  public void dump() {
    System.out.print("Heap::dump");
    System.out.print(" size = "+size+" ");
    for (int i = 0; i < size; i++) {
      System.out.print(heap[i] + ", ");
    }
    System.out.println();
  }
}
