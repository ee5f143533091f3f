/**
 * prev, next and priority are the links and the sort key EventLoop's scheduling list uses.
 */
public abstract class ScheduledItem
{
	public abstract int process( int msec );

	public ScheduledItem prev=null, next=null;

	public int priority;
}
