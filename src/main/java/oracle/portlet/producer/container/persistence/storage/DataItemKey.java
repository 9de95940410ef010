/*
 * Identifies an item by its name and the group it belongs to.
 */
package oracle.portlet.producer.container.persistence.storage;

public interface DataItemKey
{
	public DataGroup getGroup();
	public String getName();	
}
