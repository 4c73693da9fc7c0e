package fr.drasaria.android.prixing.util;

import java.lang.ref.WeakReference;
import java.util.AbstractSequentialList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * Cette classe représente une liste chainée de WeakReference qui supprime ses éléments
 * une fois ceux-ci détruits par le GC. Elle implémente {@link List<E>} mais n'overide pas
 * toutes ses méthodes, elle se contente des méthodes nécessaires à cette implémentation. 
 * @param <E> 
 */
public class WeakLinkedList<E> extends AbstractSequentialList<E> implements List<E> {
	/**
	 * Sentinel of a circular list: an empty list is the header pointing to itself both ways.
	 */
	private Node mHeader;
	/**
	 * Counts linked nodes, including ones whose element was collected, until cleanCollectedRefs
	 * unlinks them.
	 */
	private int mSize;

	/** Constructor */
	public WeakLinkedList() {
		mHeader = new Node();
		mHeader.next = mHeader.previous = mHeader;
		mSize = 0;
	}

	/**
	 * Ajoute un élément à la position mSize, et incrémente la taille de la liste
	 */
	@Override
	public boolean add(E element) {
		add(mSize, element);
		return true;
	}

	@Override
	public void add(int index, E element) {
		listIterator(index).add(element);
	}

	@Override
	public void clear() {
		super.clear();
		mHeader.next = mHeader.previous = mHeader;
		mSize = 0;
	}

	@Override
	public boolean contains(Object element) {
		return indexOf(element) != -1;
	}

	@Override
	public int indexOf(Object element) {
		// null marks a collected element, so it is never found: contains(null) and remove(null)
		// return false.
		if (element == null) {
			return -1;
		}
		Itr i = new Itr();
		int index = 0;
		while (i.hasNext()) {
			E object = i.next();
			if (object == element || element.equals(object)) {
				return index;
			}
			++index;
		}
		return -1;
	}

	@Override
	public boolean remove(Object element) {
		// An absent element gives index -1, which remove(int) answers with null, hence false.
		return remove(indexOf(element)) != null;
	}

	/**
	 * Renvoie l'élément à la position indexe.
	 */
	@Override
	public E get(int index) {
		// Past the end this throws NoSuchElementException, not IndexOutOfBoundsException. It
		// returns null if the element is collected after the cleanup.
		return listIterator(index).next();
	}

	@Override
	public boolean isEmpty() {
		return size() == 0;
	}

	/**
	 * Supprime l'élément à la position indexe.
	 */
	@Override
	public E remove(int index) {
		// Out of range returns null instead of throwing.
		if ((index < 0) || (index >= mSize)) {
			return null;
		}
		Itr i = (Itr) listIterator(index);
		E result = i.next();

		i.remove();

		return result;
	}

	/**
	 * Retourne un ListIterator pointe sur l'element d'index index.
	 * Le prochain appel a {@link #next()} retourne l'element a l'index index. 
	 * Le prochain appel de {@link #previous()} retourne l'element a l'index index - 1.
	 * @param index  Index du premier element a retourner dans le ListIterator
	 */
	@Override
	public ListIterator<E> listIterator(int index) {
		// Dropping collected nodes first makes index count only the elements live at this moment.
		cleanCollectedRefs();
		return new Itr(index);
	}

	/**
	 * Retourne un itérateur pointant vers le debut de la liste.
	 */
	@Override
	public Iterator<E> iterator() {
		cleanCollectedRefs();
		return new Itr();
	}

	/**
	 * Renvoie la taille de la liste, et supprime les elements collectes par le GC.
	 */
	@Override
	public int size() {
		cleanCollectedRefs();
		return mSize;
	}

	/**
	 * Builds Itr directly because iterator() and size() call back into this method. Itr reads
	 * mSize, not size(), for the same reason.
	 */
	private void cleanCollectedRefs() {
		Itr i = new Itr();
		while (i.hasNext()) {
			E object = i.next();
			if (object == null) {
				i.remove();
			}
		}
	}

	/**
	 * Iterateur associe a {@link WeakLinkedList.Node}.<br>
	 * Cet iterateur permet de parcourir la liste doublement chainee de {@link WeakLinkedList#Node} dans les 2 sens.
	 *
	 */
	private class Itr implements ListIterator<E> {
		private Node next, lastReturned;
		private int index;
		/**
		 * Captured at creation, so a change made through the list or another iterator then fails
		 * checkModCount.
		 */
		private int expectedModCount = modCount;

		/**
		 * Constructeur d'un itérateur dans la WeakLinkedList.
		 * @param location Index du premier élément à retourner.
		 */
		public Itr(int location) {
			lastReturned = mHeader;

			//Evite de parcourir plus de la moitie de la liste
			if (location < (mSize >> 1)) {
				next = mHeader.next;
				for (index = 0; index < location; index++) {
					next = next.next;
				}
			} else {
				next = mHeader;
				for (index = mSize; index > location; index--) {
					next = next.previous;
				}
			}
		}

		public Itr() {
			this(0);
		}

		@Override
		public void add(E object) {
			// Links the new node just before next, so the following next() still returns the
			// element it would have.
			new Node(object, next.previous, next);
			mSize++;
			index++;
			updateModCount();
		}

		/**
		 * Test s'il reste des elements a parcourir apres l'iterateur dans la liste
		 * @return	Boolean : true:si il reste des elements apres, false: s'il ne reste pas d'element apres, c'etait le dernier element.
		 */
		@Override
		public boolean hasNext() {
			return index < mSize;
		}

		@Override
		public boolean hasPrevious() {
			return index > 0;
		}

		@Override
		public E next() {
			if (index < mSize) {
				checkModCount();

				// Mémorise le dernier Noeud renvoyé
				// pour permettre un remove() ou un set() plus tard
				lastReturned = next;
				next = next.next;
				index++;
				// May be null when the element was collected after the iterator was built.
				return lastReturned.get();
			}
			throw new NoSuchElementException("End of the list reached, no next item.");
		}

		@Override
		public int nextIndex() {
			return index;
		}

		/**
		 * Cette méthode permet de reculer d'un Node dans la liste chainée, 
		 * et de mettre à jour le dernier Node renvoyé.
		 */
		@Override
		public E previous() {
			if (index == 0) {
				throw new NoSuchElementException("No previous item.");
			} else {
				checkModCount();
				next = next.previous;
				lastReturned = next;
				index--;
				return lastReturned.get();
			}
		}

		@Override
		public int previousIndex() {
			return index - 1;
		}

		/**
		 * Supprime un Node dans la liste chainee et met a jour la classe Itr 
		 * @see		{@link #next} Prend pour valeur le Node suivant {@link #lastReturned}
		 */
		@Override
		public void remove() {
			checkModCount();
			if (lastReturned == mHeader) {
				throw new IllegalStateException();
			}
			Node toRemove = lastReturned;
			Node following = toRemove.next;
			// After previous() the cursor already sits on the removed node, so index needs no
			// change. After next() it sits past it, so index drops by one.
			boolean afterPrevious = next == toRemove;

			// toRemove et mHeader sont differents, sinon une exception est lancee, 
			// voir if precedent.
			toRemove.previous.next = toRemove.next;
			toRemove.next.previous = toRemove.previous;
			// stop de parasiter la JVM avec des références inutiles
			toRemove.next = null;
			toRemove.previous = null;
			next = following;
			if (!afterPrevious) {
				index -= 1;
			}
			mSize -= 1;
			// Reset to the header so a second remove() without next() or previous() throws
			// IllegalStateException.
			lastReturned = mHeader;
			updateModCount();
		}

		@Override
		public void set(E object) {
			if (lastReturned.isHeader) {
				throw new IllegalStateException("You cannot set this node (Header node must call next)");
			}
			// The constructor relinks both neighbours to the new node, replacing the old one
			// without touching mSize or modCount.
			boolean afterPrevious = next == lastReturned;
			lastReturned = new Node(object, lastReturned.previous, lastReturned.next);
			if (afterPrevious) {
				next = lastReturned;
			}
		}

		private void checkModCount() {
			if (expectedModCount != modCount) {
				throw new ConcurrentModificationException("A modification of the list occured during iteration");
			}
		}

		private void updateModCount() {
			expectedModCount++;
			modCount++;
		}
	}

	/**
	 * Un Node de type WeakReference qui conserve un niveau de référence contrôlé avec les nodes précédent et suivant de la liste doublement chainée.
	 */
	private class Node extends WeakReference<E> {
		private Node next;
		private Node previous;
		private final boolean isHeader;

		/** 
		 * Creates the header, which references no element.
		 */
		public Node() {
			// A null referent alone cannot tell the header from a collected node, hence isHeader.
			super(null);
			isHeader = true;
		}

		public Node(E element) {
			super(element);
			isHeader = false;
		}

		public Node(E element, Node previous, Node next) {
			super(element);
			isHeader = false;
			if (previous != null) {
				previous.next = this;
				this.previous = previous;
			}
			if (next != null) {
				next.previous = this;
				this.next = next;
			}
		}

	}
}
