package edu.bellalia.dblab.itcomp.server;

/** The base of the partitions of a domain: its trees and its range leases. */
public abstract class Partition {}
