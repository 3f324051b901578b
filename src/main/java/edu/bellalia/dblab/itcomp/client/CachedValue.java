package edu.bellalia.dblab.itcomp.client;

//marker class for data to put in cache
public abstract class CachedValue {}
