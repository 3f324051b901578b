/*
 * Checks IntervalTree and RangeIntervalTree against brute force. Many mixed inserts and removals
 * are followed by searches compared with a filter over a plain list. Further cases cover duplicate
 * keys, removing a partition by its id, and rejecting a reversed interval.
 */
package edu.bellalia.dblab.intervaltree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import org.junit.Test;

public class IntervalTreeTest {

	private static List<Interval1D> intervals(List<IntervalData> data) {
		// Compares by interval alone, because the data objects do not match the list entries.
		return data.stream().map(IntervalData::getInterval).collect(Collectors.toList());
	}

	@Test
	public void searchAllReturnsExactlyTheIntersectingIntervalsInOrder() {
		IntervalTree tree = new IntervalTree();
		List<Interval1D> all = new ArrayList<Interval1D>();
		// sorted keys first: an unbalanced tree this deep overflows the stack
		for (int i = 0; i < 100_000; i++) {
			// Points -100000 through -1, in increasing order and below every random interval.
			all.add(new Interval1D(-100_000 + i, -100_000 + i));
		}
		Random random = new Random(7);
		for (int i = 0; i < 3000; i++) {
			int min = random.nextInt(10_000);
			// min lies in [0, 9999] and the length in [0, 399]; a repeat makes insert return the
			// stored data, so kept holds only the intervals that were added.
			all.add(new Interval1D(min, min + random.nextInt(400)));
		}
		List<Interval1D> kept = new ArrayList<Interval1D>();
		for (Interval1D i : all) {
			if (tree.insert(new IntervalData(i)) == null) {
				kept.add(i);
			}
		}
		// Removes the even-indexed kept intervals; each remove must return data for exactly that
		// interval.
		for (int i = 0; i < kept.size(); i += 2) {
			assertEquals(kept.get(i), tree.remove(kept.get(i)).getInterval());
		}
		List<Interval1D> left = new ArrayList<Interval1D>();
		for (int i = 1; i < kept.size(); i += 2) {
			left.add(kept.get(i));
		}
		// The inner tree must hold exactly the odd-indexed survivors.
		assertEquals(left.size(), tree.tree.size());

		for (int q = 0; q < 300; q++) {
			// min runs from -500 to 10499, so some queries reach the highest points and some pass
			// beyond every random interval.
			int min = random.nextInt(11_000) - 500;
			Interval1D query = new Interval1D(min, min + random.nextInt(200));
			// Sorting by Interval1D's natural order matches the key order of searchAll.
			List<Interval1D> expected = left.stream().filter(query::intersects).sorted()
					.collect(Collectors.toList());
			assertEquals(expected, intervals(tree.searchAll(query)));
		}
		assertEquals(left.stream().sorted().collect(Collectors.toList()), intervals(tree.getAll()));
	}

	@Test
	public void insertOfAnExistingIntervalKeepsAndReturnsTheOldData() {
		IntervalTree tree = new IntervalTree();
		IntervalData old = new IntervalData(new Interval1D(3, 8));
		old.addKey("a");
		assertNull(tree.insert(old));
		IntervalData again = new IntervalData(new Interval1D(3, 8));
		again.addKey("b");
		// The second insert is refused: the stored data stays old, and "b" never enters the tree.
		assertSame(old, tree.insert(again));
		assertSame(old, tree.get(new Interval1D(3, 8)));
		// The duplicate did not add a second entry.
		assertEquals(1, tree.searchAll(new Interval1D(0, 100)).size());

		assertSame(old, tree.remove(new Interval1D(3, 8)));
		assertNull(tree.remove(new Interval1D(3, 8)));
		assertTrue(tree.getAll().isEmpty());
	}

	@Test
	public void rangeTreeRemovesAPartitionByItsId() {
		RangeIntervalTree ranges = new RangeIntervalTree();
		ranges.insert(new RangeData(new Interval1D(0, 99), "a:1", 0));
		ranges.insert(new RangeData(new Interval1D(100, 199), "b:2", 1));
		// remove and get here take the partition id, not an interval.
		assertEquals(1, ranges.remove(1).getPid());
		assertNull(ranges.get(1));
		assertEquals(1, ranges.searchAll(new Interval1D(50, 150)).size());
	}

	@Test(expected = RuntimeException.class)
	public void anIntervalEndingBeforeItStartsIsIllegal() {
		// An end below the start is rejected in the constructor.
		new Interval1D(5, 4);
	}
}
