package edu.bellalia.dblab.intervaltree;

public class Interval1D implements Comparable<Interval1D> {
  // min and max are public and immutable

  public final int min;  // min endpoint
  public final int max;  // max endpoint

  /**
   * Initialize a 1D interval (from min to max).
   */
  public Interval1D(int min, int max) {
    if (min <= max) {
      this.min = min;
      this.max = max;
    }
    else {
      throw new RuntimeException("Illegal interval:" + "min=" + min
          + ", max=" + max);
    }
  }

  /**
   * Does this 1D interval intersect that 1D interval?
   */
  public boolean intersects(Interval1D that) {
    if (that.max < this.min) return false;
    if (this.max < that.min) return false;
    return true;
  }

  /**
   * Does this 1D interval contain x?
   */
  public boolean contains(int x) {
    return (min <= x) && (x <= max);
  }
  
  /**
   * Compare by min endpoint, then by max endpoint.
   */
  public int compareTo(Interval1D that) {
    if (this.min < that.min) return -1;
    if (this.min > that.min) return +1;
    if (this.max < that.max) return -1;
    if (this.max > that.max) return +1;
    return 0;
  }

  /**
   * Return a string representation of this 1D interval.
   */
  public String toString() {
    return "[" + this.min + ", " + this.max + "]";
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Interval1D)) {
      return false;
    }
    Interval1D x = (Interval1D) o;
    if (this.min==x.min && this.max == x.max) {
      return true;
    }
    return false;
  }
  
  /**
   * A test client.
   */
  public static void main(String[] args) {
    Interval1D x = new Interval1D(25, 37);
    Interval1D y = new Interval1D(25,37);
    Interval1D z = new Interval1D(20, 45);
    System.out.println(x.equals(y));
    System.out.println(x.equals(z));
  }
}
