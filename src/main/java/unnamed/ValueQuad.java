/*
 * Plain mutable holder for four int values, with no behaviour.
 */
package unnamed;

public class ValueQuad {
    public int first;
    public int second;
    public int third;
    public int fourth;
}
