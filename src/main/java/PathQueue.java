import java.util.Vector;

/**
 * First-in first-out queue of the cells that findPath's breadth-first search still has to visit.
 * A cell is read as headX, headY and headDist, in that order; headDist takes it off the queue.
 */
public class PathQueue extends Vector {

	public void push(int x, int y, int dist) {
		addElement(new int[] { x, y, dist });
	}

	/**
	 * Read a cell fully before headDist; an empty queue throws NoSuchElementException.
	 */
	public int headX() {
		return ((int[]) firstElement())[0];
	}

	public int headY() {
		return ((int[]) firstElement())[1];
	}

	public int headDist() {
		int dist = ((int[]) firstElement())[2];
		removeElementAt(0);
		return dist;
	}
}
