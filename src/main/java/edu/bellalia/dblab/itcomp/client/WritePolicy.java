/*
 * Lists three named write policies; the enum itself attaches no behavior to any of them.
 */
package edu.bellalia.dblab.itcomp.client;

public enum WritePolicy {
	WRITE_AROUND, WRITE_THROUGH, WRITE_BACK	
}
