/**
 * Drives a single global EventLoop and keeps a shared, statically held doubly linked list of
 * ProxyObject wrappers sorted by ascending priority. run() clears the list, then calls the
 * installed instance's step() repeatedly until it returns STOP or an unrecognised code. schedule()
 * wraps an item and inserts it in priority order, fireAll() walks the list from head to tail
 * invoking each wrapper's target, and unschedule() splices an item out by relinking its
 * neighbours.
 */
public abstract class EventLoop extends ScheduledItem
{
	public static final int STOP     = 0;
	public static final int CONTINUE = 1;
	public abstract int step();
	
	private static EventLoop instance = null;
	protected int state; // Execution State
	
	/**
	 * Installs lp as the loop that run() drives; if setup is never called, run() only logs a
	 * message and returns.
	 */
	public void setup( EventLoop lp, int st )
		{ instance = lp; state = st; }
	
	public void setState( int cs )
		{ state = cs; }

	
	private static ProxyObject head=null, tail=null;

	
	public static void run()
	{
		if ( null == instance )
		{
			Log.logInfo( "稼動中のシステムはありません。" );
			return;
		}

		// Starts each run with an empty schedule, so items from a previous run are never fired.
		reset();
		while ( true )
		{
			switch ( instance.step() )
			{
				case STOP:
				{
					return;
				}

				case CONTINUE:
				{
					continue;
				}

				// Any step() result other than STOP or CONTINUE logs a message and ends the loop.
				default:
				{
					Log.logInfo( "未定義の戻り値です" );
					return;
				}
			}
		}
	}

	
	public static void fireAll()
	{
		for ( ProxyObject p=head; null != p; p=(ProxyObject)(p.next) )
			p.invokeTarget();
	}

	
	public static void reset()
	{
		head = tail = null;
		System.gc();
	}

	
	/**
	 * Keeps priorities ascending from head to tail, and an equal priority goes after existing
	 * ones. Example: with priorities 1,3,5 and a new 4, head 1 is not greater and tail 5 is, so
	 * the backward scan starts at 3, finds 3 <= 4 and links the proxy between 3 and 5. A null item
	 * returns false and nothing is added.
	 */
	public static boolean schedule( ScheduledItem obj, int state, int priority )
	{
		if ( null == obj ) return false;

		ProxyObject proxy = new ProxyObject( obj, state );
		proxy.priority = priority;

		if ( null == tail )
		{
			proxy.prev=null; proxy.next=null;
			head = proxy;
			tail = proxy;
		}
		else if ( head.priority > priority )
		{
			proxy.prev = null;
			proxy.next = head;
			head.prev  = proxy;
			head       = proxy;
		}
		else if ( tail.priority > priority )
		{
			// Find appropriate position and rearrange links
			for ( ProxyObject p = (ProxyObject)(tail.prev); null != p; p = (ProxyObject)(p.prev) )
			{
				if ( p.priority <= priority )
				{
					// mount object on here
					proxy.next      = p.next;
					proxy.prev      = p;
					p.next.prev     = proxy;
					p.next          = proxy;
					return true;
				}
			}
		}
		else
		{
			proxy.prev = tail;
			proxy.next = null;
			tail.next  = proxy;
			tail       = proxy;
		}
		return true;
	}

	
	/**
	 * Relinks the neighbours through the item's own prev and next; an item with both links null is
	 * treated as the only entry and empties the list.
	 */
	public static boolean unschedule( ScheduledItem obj )
	{
		if ( null == obj ) return false;

		// Check if it is the only one in the list
		if ( null==obj.prev && null==obj.next )
		{
			head = tail = null;
		}
		else if ( null == obj.prev )
		{
			head           = (ProxyObject)(obj.next);
			obj.next.prev  = null;
		}
		else if ( null == obj.next )
		{
			tail           = (ProxyObject)(obj.prev);
			obj.prev.next  = null;
		}
		else
		{
			obj.prev.next = obj.next;
			obj.next.prev = obj.prev;
		}
		return true;
	}
}
