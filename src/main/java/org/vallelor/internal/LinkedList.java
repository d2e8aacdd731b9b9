/*
 * Doubly linked list framed by fixed START and END sentinel nodes. add inserts right after START
 * and remove takes the node before END, so values leave in insertion order. Iteration yields the
 * Node objects newest first, which lets callers unlink a node while iterating.
 */
package org.vallelor.internal;

import java.util.Iterator;

import jdk.internal.vm.annotation.Contended;

public class LinkedList<V> implements Iterable<LinkedList.Node<V>>{
	
	@Contended
	public static class Node<T>{
		public final T value;
		public Node<T> next;
		public Node<T> prev;
		public Node(T v, Node<T> nxt, Node<T> prv) {
			this.value = v;
			this.next = nxt;
			this.prev = prv;
		}
		/**
		 * Relies on next being non-null, so it must not be called on END.
		 */
		public void add(T v) {//insert right after this node
			Node<T> next = this.next;
			Node<T> node = new Node<>(v, next, this);
			this.next = node;
			next.prev = node;
		}
		public void remove() {
			// Only the neighbours are relinked. The removed node keeps its own links, so an
			// iterator positioned on it can still advance.
			this.prev.next = this.next;
			this.next.prev = this.prev;
		}
	}
	
	public class LinkedListIterator implements Iterator<Node<V>>{
		private Node<V> current;
		
		public LinkedListIterator() {
			this.current = START;
		}

		/**
		 * The sentinels are never returned: iteration starts after START and stops before END.
		 */
		@Override
		public boolean hasNext() {
			return current.next != END;
		}

		@Override
		public Node<V> next() {
			current = current.next;
			return current;
		}
		
	}
	
	private final Node<V> START = new Node<>(null, null, null);
	private final Node<V> END = new Node<>(null, null, null);
	
	/**
	 * Kept by add and remove; isEmpty checks the links instead.
	 */
	public int count;
	
	public LinkedList(){
		START.next = END;
		END.prev = START;
	}
	
	@Override
	public Iterator<Node<V>> iterator() {
		return new LinkedListIterator();
	}
	
	public void add(V element) {//at the front of the list
		START.add(element);
		count++;
	}
	
	public void remove(Node<V> node) {
		if(node == START || node == END) return;
		node.remove();
		count--;
	}
	
	public V remove() { //oldest value
		// Returns null on an empty list, so a stored null value cannot be told apart from
		// emptiness. After add(a) then add(b), remove returns a.
		if(END.prev == START) return null;
		V value = END.prev.value;
		END.prev.remove();
		count--;
		return value;
	}

	public boolean isEmpty() {
		return START.next == END;
	}
}
