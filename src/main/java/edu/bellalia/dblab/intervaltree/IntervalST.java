package edu.bellalia.dblab.intervaltree;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Interval search tree: a randomized binary search tree keyed by Interval1D, each
 * node keeping the largest max endpoint of its subtree so that a search skips the
 * subtrees that cannot intersect. Randomized insertion keeps the depth logarithmic
 * even when the keys arrive in sorted order.
 */
public class IntervalST<Value> {
	private Node root;
	private final Random random = new Random();

	private class Node {
		Interval1D interval;
		Value value;
		Node left, right;
		int size = 1;
		// largest max endpoint in this subtree
		int max;

		Node(Interval1D interval, Value value) {
			this.interval = interval;
			this.value = value;
			this.max = interval.max;
		}
	}

	public int size() {
		return size(root);
	}

	private int size(Node x) {
		return x == null ? 0 : x.size;
	}

	public Value get(Interval1D interval) {
		Node x = root;
		while (x != null) {
			int cmp = interval.compareTo(x.interval);
			if (cmp == 0) {
				return x.value;
			}
			x = cmp < 0 ? x.left : x.right;
		}
		return null;
	}

	/**
	 * Adds the pair unless the key is there already.
	 * @return the value already stored under that key, or null if the pair was added
	 */
	public Value insert(Interval1D interval, Value value) {
		Value old = get(interval);
		if (old != null) {
			return old;
		}
		root = insert(root, interval, value);
		return null;
	}

	private Node insert(Node x, Interval1D interval, Value value) {
		if (x == null) {
			return new Node(interval, value);
		}
		// the new node becomes the root of this subtree with probability 1/(size+1)
		if (random.nextInt(x.size + 1) == 0) {
			return rootInsert(x, interval, value);
		}
		if (interval.compareTo(x.interval) < 0) {
			x.left = insert(x.left, interval, value);
		} else {
			x.right = insert(x.right, interval, value);
		}
		fix(x);
		return x;
	}

	private Node rootInsert(Node x, Interval1D interval, Value value) {
		if (x == null) {
			return new Node(interval, value);
		}
		if (interval.compareTo(x.interval) < 0) {
			x.left = rootInsert(x.left, interval, value);
			return rotateRight(x);
		}
		x.right = rootInsert(x.right, interval, value);
		return rotateLeft(x);
	}

	/** @return the removed value, or null if the key is not there */
	public Value remove(Interval1D interval) {
		Value value = get(interval);
		if (value != null) {
			root = remove(root, interval);
		}
		return value;
	}

	private Node remove(Node x, Interval1D interval) {
		int cmp = interval.compareTo(x.interval);
		if (cmp == 0) {
			return join(x.left, x.right);
		}
		if (cmp < 0) {
			x.left = remove(x.left, interval);
		} else {
			x.right = remove(x.right, interval);
		}
		fix(x);
		return x;
	}

	public boolean delete(Interval1D interval) {
		return remove(interval) != null;
	}

	// joins two subtrees, all keys of a smaller than those of b
	private Node join(Node a, Node b) {
		if (a == null) {
			return b;
		}
		if (b == null) {
			return a;
		}
		if (random.nextInt(a.size + b.size) < a.size) {
			a.right = join(a.right, b);
			fix(a);
			return a;
		}
		b.left = join(a, b.left);
		fix(b);
		return b;
	}

	/** @return every value whose key intersects the interval, in key order */
	public List<Value> searchAll(Interval1D interval) {
		List<Value> list = new ArrayList<Value>();
		searchAll(root, interval, list);
		return list;
	}

	private void searchAll(Node x, Interval1D interval, List<Value> list) {
		if (x == null || x.max < interval.min) {
			return;
		}
		searchAll(x.left, interval, list);
		if (x.interval.intersects(interval)) {
			list.add(x.value);
		}
		// keys on the right start at or after this one
		if (x.interval.min <= interval.max) {
			searchAll(x.right, interval, list);
		}
	}

	/** @return all values in key order */
	public List<Value> getAll() {
		List<Value> list = new ArrayList<Value>();
		getAll(root, list);
		return list;
	}

	private void getAll(Node x, List<Value> list) {
		if (x == null) {
			return;
		}
		getAll(x.left, list);
		list.add(x.value);
		getAll(x.right, list);
	}

	private void fix(Node x) {
		x.size = 1 + size(x.left) + size(x.right);
		x.max = x.interval.max;
		if (x.left != null && x.left.max > x.max) {
			x.max = x.left.max;
		}
		if (x.right != null && x.right.max > x.max) {
			x.max = x.right.max;
		}
	}

	private Node rotateRight(Node h) {
		Node x = h.left;
		h.left = x.right;
		x.right = h;
		fix(h);
		fix(x);
		return x;
	}

	private Node rotateLeft(Node h) {
		Node x = h.right;
		h.right = x.left;
		x.left = h;
		fix(h);
		fix(x);
		return x;
	}
}
