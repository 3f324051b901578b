/*
 * Manual concurrency tests: each runs ExecOps threads against a fresh IntervalLock and uses fixed
 * sleeps in the main thread to order starts and let holders finish. There are no assertions.
 * Results are read from the printed acquire and release messages, whose order shows which requests
 * blocked.
 */
package edu.bellalia.dblab.intervallock;

import edu.bellalia.dblab.intervaltree.IntervalST;

public class IntervalLockTest {

	public static void main(String[] args) {
		test1();
		test2();
		test3();
		test4();
		test5();
	}

	/**
	 * Three WRITEs started 1 s apart on [2,5], [3,6] and [4,4], each holding 5 s. Each overlaps
	 * the ones before it: Thread 1 waits until Thread 0 releases at 5 s and holds until 10 s.
	 * Thread 2 waits on both and holds from 10 s to 15 s, within the main thread's wait of about
	 * 23 s.
	 */
	public static void test5() {
		System.out.println("Begin test 5");
		IntervalLock lock = new IntervalLock(1000);
		Thread[] threads = new Thread[3];
		threads[0] = new Thread(new ExecOps("Thread 0", lock, 2, 5,
				IntervalLock.WRITE, 5000));
		threads[1] = new Thread(new ExecOps("Thread 1", lock, 3, 6,
				IntervalLock.WRITE, 5000));
		threads[2] = new Thread(new ExecOps("Thread 2", lock, 4, 4,
				IntervalLock.WRITE, 5000));
		for (Thread thread : threads) {
			thread.start();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		try {
			Thread.sleep(20000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		System.out.println("Test 5 completed.");
	}

	/**
	 * WRITEs on [5,7] for 5 s and [8,10] for 3 s start together. After 1 s, a READ on [6,8]
	 * overlaps both, so it waits until about 5 s and then holds for 1 s. The main thread stops
	 * waiting after about 6 s.
	 */
	public static void test4() {
		System.out.println("Begin test 4");
		IntervalLock lock = new IntervalLock(1000);
		Thread[] threads = new Thread[3];
		threads[0] = new Thread(new ExecOps("Thread 0", lock, 5, 7,
				IntervalLock.WRITE, 5000));
		threads[1] = new Thread(new ExecOps("Thread 1", lock, 8, 10,
				IntervalLock.WRITE, 3000));
		threads[2] = new Thread(new ExecOps("Thread 2", lock, 6, 8,
				IntervalLock.READ, 1000));
		for (int i = 0; i < 2; i++) {
			threads[i].start();
		}
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		threads[2].start();
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		System.out.println("Test 4 completed.");
	}

	/**
	 * Three READs on [5,10], [5,10] and [6,8] do not block each other, and all end within 7 s. The
	 * WRITE on [7,7] starts at 10 s, so it should find no overlapping locks and acquire at once.
	 */
	public static void test3() {
		System.out.println("Begin test 3");
		IntervalLock lock = new IntervalLock(1000);
		Thread[] threads = new Thread[4];
		threads[0] = new Thread(new ExecOps("Thread 0", lock, 5, 10,
				IntervalLock.READ, 5000));
		threads[1] = new Thread(new ExecOps("Thread 1", lock, 5, 10,
				IntervalLock.READ, 3000));
		threads[2] = new Thread(new ExecOps("Thread 2", lock, 6, 8,
				IntervalLock.READ, 7000));
		threads[3] = new Thread(new ExecOps("Thread 3", lock, 7, 7,
				IntervalLock.WRITE, 1000));
		for (int i = 0; i < 3; i++) {
			threads[i].start();
		}
		try {
			Thread.sleep(10000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		threads[3].start();
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		System.out.println("Test 3 completed.");
	}

	public static void test2() {
	}

	public static void test1() {
		System.out.println("Begin test 1");
	}

	public static void printTree(IntervalST<SemaphoreInterval> tree) {
		if (tree.size() == 0) {
			System.out.println("No interval to show.");
		}
		System.out.println();
	}

}
