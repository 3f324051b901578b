package edu.bellalia.dblab.itcomp.server;

/** The handler of the buffered trees of one domain. */
public class BufferedTreeHandler extends TreeHandler {

  public BufferedTreeHandler(String name) {
    super(name);
  }

  @Override
  public void addTree(int pid, int lb, int ub) {
    treePartitions.put(pid, new BufferedTreePartition(name, pid, lb, ub));
  }
}
