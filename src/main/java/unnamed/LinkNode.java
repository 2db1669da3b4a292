/*
 * Singly linked node holding an int key and an object value; next starts null.
 */
package unnamed;

public final class LinkNode {
    protected int key;
    public Object value;
    // 链表中的下一个节点
    public LinkNode next;

    public LinkNode(ChainList chain, Object o, int k) {
        key = k;
        value = o;
        next = null;
    }
}
