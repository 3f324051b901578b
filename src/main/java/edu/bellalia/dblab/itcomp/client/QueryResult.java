/*
 * Empty abstract base type for query results; it declares no members.
 */
package edu.bellalia.dblab.itcomp.client;

public abstract class QueryResult {}
