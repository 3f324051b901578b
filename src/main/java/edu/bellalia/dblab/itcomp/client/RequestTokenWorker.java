package edu.bellalia.dblab.itcomp.client;

import edu.bellalia.dblab.itcomp.base.TokenWorker;

/** The token worker of an ITComp server, built by AsyncSocketServer through reflection. */
public class RequestTokenWorker extends TokenWorker {
	public RequestTokenWorker(Integer semaphoreId, Integer workerId) {
		super(semaphoreId, workerId);
	}
}
