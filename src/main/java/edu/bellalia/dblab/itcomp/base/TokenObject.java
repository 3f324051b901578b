package edu.bellalia.dblab.itcomp.base;

/** The unit of work that a TokenWorker takes from AsyncSocketServer.requestsQueue. */
public class TokenObject {}
