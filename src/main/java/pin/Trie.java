/*
 * Indexes pin strings by their trailing characters. insert, del and find all walk a string from
 * its last character to its first; find then searches the whole subtree under the suffix's node
 * for the next pin in string order.
 */
package pin;

import java.util.HashMap;

/**
 * PinRepository's index of pin numbers for search by suffix. Each pin is stored reversed, so all
 * pins ending with the same digits sit below one node.
 */
public class Trie {

	/**
	 * children are keyed by the next character to the left; pin is set only where a whole pin
	 * ends, so one node can both end a pin and branch further.
	 */
	private static class Node {
		HashMap<Character, Node> children = new HashMap<Character, Node>();
		String pin;
	}

	private final Node root = new Node();

	public void insert(String pin) {
		Node node = root;
		for (int i = pin.length() - 1; i >= 0; i--) {
			node = node.children.computeIfAbsent(pin.charAt(i), c -> new Node());
		}
		node.pin = pin;
	}

	/**
	 * Clears only the pin mark and leaves the nodes, so other pins through them are untouched; an
	 * unknown pin changes nothing.
	 */
	public void del(String pin) {
		Node node = nodeOf(pin);
		if (node != null) {
			node.pin = null;
		}
	}

	/**
	 * Returns the smallest pin ending with suffix that comes after fromPinNo, or the smallest of
	 * them when fromPinNo is null or empty; null when there is none. A caller steps through all
	 * the matches by passing the last pin it got.
	 */
	public String find(String suffix, String fromPinNo) {
		Node node = nodeOf(suffix);
		if (node == null) {
			return null;
		}
		// Only fromPinNo is lowercased before comparing; the suffix and the stored pins are used
		// as they are.
		String from = (fromPinNo == null) ? "" : fromPinNo.toLowerCase();
		return smallestAfter(node, from, null);
	}

	private Node nodeOf(String suffix) {
		Node node = root;
		// An empty suffix stays at root, so find then searches every pin; a missing character ends
		// the walk with null.
		for (int i = suffix.length() - 1; i >= 0 && node != null; i--) {
			node = node.children.get(suffix.charAt(i));
		}
		return node;
	}

	private String smallestAfter(Node node, String from, String best) {
		// Comparison is by string, not number: under suffix 345, from 12345 gives 99345, and "9"
		// would sort after "12345".
		if (node.pin != null && node.pin.compareTo(from) > 0 && (best == null || node.pin.compareTo(best) < 0)) {
			best = node.pin;
		}
		// Children are visited in HashMap order, so best must be passed down and back to keep the
		// overall minimum.
		for (Node child : node.children.values()) {
			best = smallestAfter(child, from, best);
		}
		return best;
	}
}
