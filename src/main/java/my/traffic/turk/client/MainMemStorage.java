/*
 * Keeps map data and maneuver counts in in-memory lists for the running process only. Counts form
 * a queue with new items added at the head. getManeuverBlock hands out the oldest counts from the
 * tail, and deleteLastManeuversBlock removes as many from the tail as the last block held, so a
 * delete must follow a get. Tile operations and flush do nothing.
 */
package my.traffic.turk.client;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import my.traffic.turk.shared.CountingNode;
import my.traffic.turk.shared.Link;
import my.traffic.turk.shared.Maneuver;
import my.traffic.turk.shared.ManeuverCount;
import my.traffic.turk.shared.Node;

/**
 * Stores the map information in memory at runtime
 *
 */
public class MainMemStorage implements StorageInterface {
	LinkedList<ManeuverCount> maneuverCountQueue;
	ArrayList<Node> nodeList;
	ArrayList<Link> linkList;
	ArrayList<CountingNode> cnList;
	ArrayList<Maneuver> maneuverList;
	
	ManeuverCount[] lastManeuverBlock;
	
	/** 
	 * Number of maneuver counts returned per block
	 */
	public static final int BLOCK_SIZE = 20;
	
	public MainMemStorage(){
		maneuverCountQueue = new LinkedList<ManeuverCount>();
		nodeList = new ArrayList<Node>();
		linkList = new ArrayList<Link>();
		cnList = new ArrayList<CountingNode>();
		maneuverList = new ArrayList<Maneuver>();
	}

	@Override
	public void insertNode(Node n) {
		nodeList.add(n);
	}

	@Override
	public void insertLink(Link l) {
		linkList.add(l);
	}

	@Override
	public void insertCountingNode(CountingNode cn) {
		cnList.add(cn);
	}

	@Override
	public void insertManeuver(Maneuver m) {
		maneuverList.add(m);
	}
	
	@Override
	public void insertManeuverCount(ManeuverCount m) {
		// Adding at the head leaves the oldest count at the tail, where blocks are taken and
		// removed.
		maneuverCountQueue.addFirst(m);
	}

	@Override
	public Node[] getNodes() throws Exception {
		return nodeList.toArray(new Node[nodeList.size()]);
	}

	@Override
	public Link[] getLinks() throws Exception {
		return linkList.toArray(new Link[linkList.size()]);
	}
	
	@Override
	public ManeuverCount[] getManeuverBlock(ServerConnection connection, int size) {
		List<ManeuverCount> chunk;
		// The size and connection arguments are ignored, and at most BLOCK_SIZE counts are taken.
		// For example, with 25 queued, subList(5, 25) gives the 20 oldest.
		if(maneuverCountQueue.size()>BLOCK_SIZE)
			chunk = maneuverCountQueue.subList(maneuverCountQueue.size()-BLOCK_SIZE, maneuverCountQueue.size());
		else
			chunk = maneuverCountQueue;
		lastManeuverBlock = chunk.toArray(new ManeuverCount[chunk.size()]);
		return lastManeuverBlock;
	}

	@Override
	public void deleteLastManeuversBlock(ServerConnection connection) {
		// Counts queued since the get were added at the head, so removing from the tail removes
		// exactly the block handed out. lastManeuverBlock stays unset until getManeuverBlock has
		// run.
		for(int i = 0; i < lastManeuverBlock.length; ++i){
			maneuverCountQueue.removeLast();
		}
	}
	
	@Override
	public int size(ServerConnection connection){
		// Counts every queued item, whatever the connection.
		return maneuverCountQueue.size();
	}

	/**
	 * This function does nothing for the MainMemStorage. The actual insertions already happen when the items are added to the List<> containers
	 */
	@Override
	public void flush() {	
	}

	@Override
	public void insertTile(int x, int y, String nodes, String links,
			String countingNodes) {
	}

	@Override
	public void deleteTile(int x, int y) {
	}

}
