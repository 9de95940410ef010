/*
 * Gives a group's handle and its parent, so groups form a tree.
 */
package oracle.portlet.producer.container.persistence.storage;

public interface DataGroup
{
	public DataGroup getParent();
	public String getHandle();
}
