/*
 * Bundles the nodes, links and maneuvers of a map area as public arrays copied from lists.
 */
package my.traffic.turk.shared;

import java.util.ArrayList;

public class MapRegion {
    public Node[] nodes;
    public Link[] links;
    public Maneuver[] maneuvers;

    public MapRegion() {

    }

    /**
     * Leaves maneuvers null, just as the no-argument constructor leaves all three arrays null.
     */
    public MapRegion(ArrayList<Node> nodeList, ArrayList<Link> linkList) {
        this.nodes = nodeList.toArray(new Node[nodeList.size()]);
        this.links = linkList.toArray(new Link[linkList.size()]);
    }

    public MapRegion(ArrayList<Node> nodeList, ArrayList<Link> linkList, ArrayList<Maneuver> maneuverList) {
        this.nodes = nodeList.toArray(new Node[nodeList.size()]);
        this.links = linkList.toArray(new Link[linkList.size()]);
        this.maneuvers = maneuverList.toArray(new Maneuver[maneuverList.size()]);
    }

}
