/*
 * Holds objects in a singly linked chain of LinkNode entries whose keys are kept equal to their
 * positions 0, 1, 2 and so on, so a key works as an index. A BoundedCounter holds the entry count
 * as current and the capacity as max. append checks that counter, while remove, putAt and clear
 * keep keys and count in step by renumbering and adjusting it. amount and randomIndex are separate
 * stored numbers that no list operation changes, except that pickRandom sets randomIndex.
 */
package unnamed;

public final class ChainList {
    private LinkNode head = null;
    private BoundedCounter bounds = null;
    private int amount = 0;
    private int randomIndex;

    /**
     * Holds up to maxSize entries: the count may reach max, and then isAtCapacity blocks further
     * appends.
     */
    public ChainList(int maxSize) {
        bounds = new BoundedCounter(0, maxSize, 0);
    }

    /**
     * True only when a node with that key exists and holds a non-null value; findByKey runs twice.
     */
    public final boolean isOccupied(int slotIndex) {
        return this.findByKey(slotIndex) != null && this.findByKey(slotIndex).value != null;
    }

    public final boolean isFull() {
        return this.isAtCapacity();
    }

    /**
     * Capacity Integer.MAX_VALUE, so appends are limited only by that count.
     */
    public ChainList() {
        bounds = new BoundedCounter(0, Integer.MAX_VALUE, 0);
    }

    public final void setCapacity(int maxSize) {
        bounds.setMax(maxSize);
    }

    /**
     * amount is a running number kept apart from the entry count that getCount reports.
     */
    public final void addAmount(int delta) {
        amount += delta;
    }

    public final void subtractAmount(int delta) {
        amount -= delta;
    }

    public final void setAmount(int value) {
        amount = value;
    }

    public final int getAmount() {
        return amount;
    }

    private void incrementCount() {
        if(bounds != null) {
            bounds.incrementIfBelowMax();
        }

    }

    /**
     * True when the count equals max, which incrementIfBelowMax lets it reach on the append that
     * fills the last place.
     */
    private boolean isAtCapacity() {
        return bounds != null ? bounds.isBeyondMax() : false;
    }

    /**
     * The new node's key is the count before the append, which matches its position because keys
     * stay contiguous. With capacity 3 the count goes 0, 1, 2, 3 and a fourth append returns
     * false. The first node into an empty list skips the capacity check, and null items are
     * refused.
     */
    public final boolean append(Object itemRef) {
        if(itemRef != null) {
            if(head == null) {
                head = new LinkNode(this, itemRef, bounds.getCurrent());
                incrementCount();
                return true;
            } else if(this.isAtCapacity()) {
                return false;
            } else {
                LinkNode cursorNode;
                for(cursorNode = head; cursorNode.next != null; cursorNode = cursorNode.next) {
                    ;
                }

                cursorNode.next = new LinkNode(this, itemRef, bounds.getCurrent());
                incrementCount();
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Drops every node and sets the count back to the counter's min, 0.
     */
    public final void clear() {
        head = null;
        bounds.setCurrent(bounds.getMin());
    }

    public final boolean isEmpty() {
        return head == null;
    }

    /**
     * Linear walk from head; null when the key is absent or the list is empty.
     */
    public final LinkNode findByKey(int targetKey) {
        if(head == null) {
            return null;
        } else if(head.key == targetKey) {
            return head;
        } else {
            LinkNode cursorNode = head;

            do {
                if(cursorNode.next == null) {
                    return null;
                }

                cursorNode = cursorNode.next;
            } while(cursorNode.key != targetKey);

            return cursorNode;
        }
    }

    /**
     * Compares by reference. Returns -1 when the value is not in the list.
     */
    public final int indexOf(Object targetValue) {
        LinkNode cursorNode = null;
        if(head == null) {
            return -1;
        } else if(head.value == targetValue) {
            return head.key;
        } else {
            for(cursorNode = head.next; cursorNode != null && cursorNode.value != targetValue; cursorNode = cursorNode.next) {
                ;
            }

            return cursorNode != null ? cursorNode.key : -1;
        }
    }

    /**
     * Links a new node carrying newValue under the same key where the old node was, so the count
     * is unchanged. Returns false on an empty list or an absent key.
     */
    public final boolean putAt(int targetKey, Object newValue) {
        if(head == null) {
            return false;
        } else if(head.key == targetKey) {
            LinkNode oldNextNodeRef = head.next;
            head = new LinkNode(this, newValue, targetKey);
            head.next = oldNextNodeRef;
            this.renumber();
            return true;
        } else {
            LinkNode currentNode = head;
            LinkNode previousNode;
            LinkNode followingNode;

            do {
                if(currentNode.next == null) {
                    return false;
                }

                previousNode = currentNode;
                currentNode = currentNode.next;
                followingNode = currentNode.next;
            } while(currentNode.key != targetKey);

            LinkNode replacement = new LinkNode(this, newValue, targetKey);
            previousNode.next = replacement;
            replacement.next = followingNode;
            this.renumber();
            return true;
        }
    }

    public final int getCount() {
        return bounds.getCurrent();
    }

    private void decrementCount() {
        if(bounds != null) {
            bounds.decrementIfAboveMin();
        }

    }

    /**
     * Returns false when the key is absent. On success the count drops by one and later keys shift
     * down; removing key 1 from keys 0, 1, 2 renumbers the old 2 to 1.
     */
    public final boolean remove(int targetKey) {
        if(head == null) {
            return false;
        } else if(head.key == targetKey) {
            head = head.next;
            this.renumber();
            this.decrementCount();
            return true;
        } else {
            LinkNode currentNode = head.next;
            LinkNode previousNode;

            // previousNode stays one node behind currentNode so a match can be unlinked.
            for(previousNode = head; currentNode != null && currentNode.key != targetKey; previousNode = previousNode.next) {
                currentNode = currentNode.next;
            }

            if(currentNode != null) {
                previousNode.next = currentNode.next;
                System.gc();
                this.renumber();
                this.decrementCount();
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Rewrites keys from 0 along the chain so each key equals the node's position, which
     * findByKey, putAt and remove rely on.
     */
    private void renumber() {
        if(head != null) {
            head.key = 0;
            LinkNode nextNode = head;

            while(nextNode.next != null) {
                LinkNode previousNode = nextNode;
                nextNode = nextNode.next;
                nextNode.key = previousNode.key + 1;
            }

        }
    }

    /**
     * Draws a key in 0 to count - 1 with a fresh counter's randomize and keeps it in randomIndex;
     * with a count of 4 the key is 0 to 3. Returns null on an empty list.
     */
    public final LinkNode pickRandom() {
        if(head == null) {
            return null;
        } else {
            randomIndex = new BoundedCounter(0, bounds.getCurrent(), 0).randomize();
            return this.findByKey(randomIndex);
        }
    }

    public final void setRandomIndex(int value) {
        randomIndex = value;
    }

    public final int getRandomIndex() {
        return randomIndex;
    }
}
