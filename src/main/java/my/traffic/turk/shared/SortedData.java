/*
 * Three zero-filled long arrays of fixed length 4, 4 and 12.
 */
package my.traffic.turk.shared;

public class SortedData {
    public long[] inLinks;
    public long[] outLinks;
    public long[] maneuvers;
    public SortedData(){
        inLinks=new long[4];
        outLinks=new long[4];
        maneuvers=new long[12];
    }
}
