//Singly linked list node holding an int array and a reference to the next node.
final class BufferNode
{
	int[] data;
	BufferNode next;

	BufferNode(int[] data)
	{
		this.data = data;
		next = null;
	}

	//Releases this node and every node after it.
	public final void clear()
	{
		var node = this;
		var prev = this;
		while (node != null)
		{
			// Next is read before cutting links, or the walk would stop here.
			node = node.next;
			prev.data = null;
			prev.next = null;
			prev = node;
		}
	}

	public final void removeNext()
	{
		// Does nothing on the last node.
		if (next != null)
		{
			next.data = null;
			next = next.next;
		}
	}

	public static BufferNode insertAfter(int[] data, BufferNode node)
	{
		BufferNode newnode = new BufferNode(data);
		newnode.next = node.next;
		node.next = newnode;

		return newnode;
	}
}
