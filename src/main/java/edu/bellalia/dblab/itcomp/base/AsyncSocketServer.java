/*
 * Accepts socket connections on a listening thread and starts one RequestHandler thread per
 * connection, while also building a fixed pool of worker threads split into numbered groups, each
 * with its own semaphore and queue. The constructor calls setup to size the pool and create the
 * queue map, then startWorkers to build and start the workers, then starts the accept loop. All of
 * this state is static, so other classes can reach the queues, semaphores, handlers and workers
 * directly. shutdown stops accepting and stops handlers; stopWorkers releases permits, then joins
 * every worker and sums their request counts.
 */
package edu.bellalia.dblab.itcomp.base;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

public class AsyncSocketServer<T extends TokenWorker> extends Thread {

	/**
	 * Keyed by the NumConnections count at accept time, not by the handler id passed to the
	 * handler.
	 */
	public static ConcurrentHashMap<Integer, RequestHandler> handlers = new ConcurrentHashMap<Integer, RequestHandler>();
	static AtomicInteger handlercount = new AtomicInteger(0);
	public static volatile boolean ServerWorking = true;

	Class<T> cl;
	/** the domain and client string of the ITComp this server serves */
	private String domainName, myClientstr;

	public static TokenWorker tokenWorkers[];
	public static AtomicInteger NumConnections = new AtomicInteger(0);
	public static ConcurrentHashMap<Integer, Semaphore> requestsSemaphores = new ConcurrentHashMap<Integer, Semaphore>();
	/**
	 * Defaults give 101 * 20 = 2020 workers; setup overwrites all three values.
	 */
	public static int NumSemaphores = 101;
	public static int NumThreadsPerSemaphore = 20;
	public static int NumWorkerThreads = NumSemaphores * NumThreadsPerSemaphore;
	public static int ID = 0;
	public static ConcurrentHashMap<Integer, ConcurrentLinkedQueue<TokenObject>> requestsQueue;
	public static boolean verbose = false;
	public static boolean logFile = false;

	public static int port;

	private static ServerSocket server = null;

	public void setup(int numSemaphores,
			int numThreadsPerSemaphore, int portNumber, Class<T> cl) {
		/***
		 * Setup the workers
		 */
		NumSemaphores = numSemaphores;
		NumThreadsPerSemaphore = numThreadsPerSemaphore;
		NumWorkerThreads = NumSemaphores * NumThreadsPerSemaphore;
		// Initial capacity matches the group count, with a concurrency level of 1.
		requestsQueue = new ConcurrentHashMap<Integer, ConcurrentLinkedQueue<TokenObject>>(
				NumSemaphores, 0.75f, 1);

		port = portNumber;

		tokenWorkers = new TokenWorker[NumWorkerThreads];
		this.cl = cl;
	}

	public AsyncSocketServer(int numSemaphores,
			int numThreadsPerSemaphore, int portNumber, Class<T> cl, String domainName, String myClientstr) {
		setup(numSemaphores, numThreadsPerSemaphore,
				portNumber, cl);
		this.domainName = domainName;
		this.myClientstr = myClientstr;
		startWorkers();
		this.start();
	}

	private void startWorkers() {

		/**
		 * instantiate workers - by instantiating the worker class name that is 
		 * passed as an argument
		 * this should be done by reflection
		 */
		int workerCount = 0;
		// Each group starts with a fair semaphore holding zero permits and an empty queue. With 3
		// groups of 2 threads, workers get (group, index) pairs (0,0), (0,1), (1,2), (1,3), (2,4),
		// (2,5).
		for (int i = 0; i < NumSemaphores; i++) {
			Semaphore semaphore = new Semaphore(0, true);
			requestsSemaphores.put(i, semaphore);
			requestsQueue.put(i, new ConcurrentLinkedQueue<TokenObject>());
			for (int j = 0; j < NumThreadsPerSemaphore; j++) {
				try {
					// The worker class must declare a constructor taking (Integer, Integer); the
					// second argument is the count before it is incremented.
					tokenWorkers[workerCount] = cl.getDeclaredConstructor(
							Integer.class, Integer.class).newInstance(i,
							workerCount++);
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				}
			}
		}
		// Starting happens only after every group's semaphore and queue are in the maps.
		for (int i = 0; i < NumWorkerThreads; i++) {
			tokenWorkers[i].start();
		}
	}

	@Override
	public void run() {
		AtomicInteger handlerID = new AtomicInteger(0);
		try {
			// The backlog of 10000 allows that many pending connections; failing to bind ends the
			// whole process.
			server = new ServerSocket(this.port, 10000);
			System.out.println("ITComp is listening on port: " + this.port);
		} catch (Exception e) {
			System.out.println("Error in Server port " + e.getMessage());
			System.exit(1);
		}
		Socket socket = null;
		try {
			// The flag is checked only between accepts; shutdown closes the socket so a blocked
			// accept throws, is caught below and the loop re-reads the flag.
			while (ServerWorking) {
				try {
					socket = server.accept();

					// This counter is local to run, so handler ids restart at 0 for each server
					// thread.
					int id = handlerID.getAndIncrement();
					RequestHandler handler = new RequestHandler(socket,
							id, domainName, myClientstr);
					handler.setName("Request Handler " +id);
					handlers.put(NumConnections.getAndIncrement(), handler);
					handler.start();

				} catch (Exception e) {
					System.out
							.println("Async Server Component is not able to listen and accept requests "
									+ e.getMessage());
				}

			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
		} finally {
			try {
				if (server != null && !server.isClosed()) {
					server.close();
				}
			} catch (IOException e) {
				e.printStackTrace(System.out);
			}
		}
		System.out.println("Finish stopping Server");
	}

	/**
	 * Resets the counters, empties the handler map and drains every queue, printing a notice when
	 * a queue still held items; workers and semaphores are left as they are.
	 */
	public static void reinitialize() {
		handlercount.set(0);
		NumConnections.set(0);
		handlers.clear();
		for (int semaphoreId : requestsQueue.keySet()) {
			if (requestsQueue.get(semaphoreId).size() > 0) {
				System.out.println("still processing requests ");
			}
			requestsQueue.get(semaphoreId).clear();
		}
	}

	public static void shutdown() {
		ServerWorking = false;
		for (int rh : handlers.keySet()) {
			handlers.get(rh).stopHandling();
		}
		try {
			server.close();
		} catch (IOException e) {
			e.printStackTrace(System.out);
		}
	}

	public static void stopWorkers() {

		ServerWorking = false;
		// Releases NumThreadsPerSemaphore permits per group, one for each worker in that group.
		for (int i = 0; i < NumSemaphores; i++) {
			for (int j = 0; j < NumThreadsPerSemaphore; j++) {
				requestsSemaphores.get(i).release();
			}
		}
		long totalNumberReqs = 0;
		// Each worker's count is read before it is joined, and workers are joined in index order.
		for (int k = 0; k < NumWorkerThreads; k++) {
			try {
				totalNumberReqs += tokenWorkers[k].getNumRequestsProcessed();
			} catch (Exception e1) {
				e1.printStackTrace(System.out);
			}
			try {
				tokenWorkers[k].join();
			} catch (InterruptedException e) {
				e.printStackTrace(System.out);
			}
		}
		System.out.println("Number of requests processed by workers:"
				+ totalNumberReqs + System.getProperty("line.separator")
				+ "All done with workers");
	}

}
