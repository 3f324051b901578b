/*
 * Contract mapping string keys to integer hash codes, and each hash code to an int array of
 * replicas.
 */
package edu.bellalia.dblab.itcomp.client;

public interface KeyHashCode {
	Integer getHashCode(String key);
	int [] getHashCodes();
	public int[] getReplicas(int hashcode);
}
