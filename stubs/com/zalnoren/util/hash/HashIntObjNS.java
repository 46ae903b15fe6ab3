package com.zalnoren.util.hash;

/**
 * Stand-in for the maker's HashIntObjNS: a map from int to Object with open addressing. The
 * public values array holds the stored objects, null in every unused slot. A removed entry
 * leaves its slot marked, so removing during a walk over values moves no other entry.
 */
public class HashIntObjNS {
  public Object[] values;
  private int[] keys;
  private byte[] state; // 0 free, 1 used, 2 removed
  private int size;
  private int taken; // used and removed slots
  private final double loadFactor;

  public HashIntObjNS(int capacity) {
    this(capacity, 0.75);
  }

  public HashIntObjNS(int capacity, double loadFactor) {
    this.loadFactor = loadFactor;
    allocate(Math.max(capacity, 4));
  }

  private void allocate(int capacity) {
    values = new Object[capacity];
    keys = new int[capacity];
    state = new byte[capacity];
    taken = 0;
  }

  private int slot(int key) {
    int i = ((key * 0x9E3779B9) >>> 1) % keys.length;
    while (state[i] != 0 && (state[i] != 1 || keys[i] != key)) {
      i = (i + 1) % keys.length;
    }
    return i;
  }

  public Object get(int key) {
    int i = slot(key);
    return state[i] == 1 ? values[i] : null;
  }

  public Object put(int key, Object value) {
    int i = slot(key);
    if (state[i] == 1) {
      Object old = values[i];
      values[i] = value;
      return old;
    }
    if (taken + 1 > loadFactor * keys.length) {
      Object[] oldValues = values;
      int[] oldKeys = keys;
      byte[] oldState = state;
      allocate(size + 1 > loadFactor * keys.length / 2 ? keys.length * 2 : keys.length);
      size = 0;
      for (int j = 0; j < oldKeys.length; j++) {
        if (oldState[j] == 1) {
          put(oldKeys[j], oldValues[j]);
        }
      }
      i = slot(key);
    }
    keys[i] = key;
    values[i] = value;
    state[i] = 1;
    size++;
    taken++;
    return null;
  }

  public Object remove(int key) {
    int i = slot(key);
    if (state[i] != 1) {
      return null;
    }
    Object old = values[i];
    values[i] = null;
    state[i] = 2;
    size--;
    return old;
  }

  public int size() {
    return size;
  }
}
