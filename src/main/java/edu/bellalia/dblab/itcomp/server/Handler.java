package edu.bellalia.dblab.itcomp.server;

/** The base of the handlers that keep the partitions of one domain in this process. */
public abstract class Handler {
	protected String name;

	public Handler(String name) {
		this.name = name;
	}
}
