/**
 * Registry of open windows, keyed by C-string name in a sorted key list, plus the name of the
 * current window. Windows receive onRelease whenever they are dropped. updateWindows schedules
 * every visible window on EventLoop. writeState and readState serialise the list in the same order
 * (count, capacity, name/window pairs, then an optional current name), so changing one means
 * changing the other.
 */
public class WindowList extends SortedKeyList
{
	/**
	 * A name, not a reference, so the window may have been removed since. getCurrentWindow logs
	 * and returns null in that case.
	 */
	private byte[] currentWindowName;

	WindowList(int nCapacity)
	{
		super(nCapacity, true);
		currentWindowName = null;
	}

	public void reset()
	{
		closeAllWindows();
		currentWindowName = null;
	}


	public boolean addWindow(byte[] pcstrName, WindowBase pWindow)
	{
		// Duplicate names are rejected; the window already registered stays, and the call returns
		// false.
		if (-1 != indexOfKey(pcstrName))
		{
			Log.logError("ウィンドウ " + CStrings.fromCString(pcstrName) + " 同名のオブジェクトが存在します");
			return false;
		}

		insertSorted(pWindow, pcstrName);

		return true;
	}


	/**
	 * The window gets onRelease before it is dropped, as in closeAllWindows. An unknown name is
	 * only logged.
	 */
	public void removeWindow(byte[] pcstrName)
	{
		int idx = indexOfKey(pcstrName);
		if( -1 == idx )
		{
			Log.logInfo("ウィンドウ " + CStrings.fromCString(pcstrName) + " はロードされていません");
			return;
		}

		((WindowBase)getObject( idx )).onRelease();
		removeAt( idx );
	}


	public void closeAllWindows()
	{
		int i, count;
		WindowBase pWindow;

		count = getCount();
		for (i = 0; i < count; ++i)
		{
			pWindow = (WindowBase)getObject(i);
			pWindow.onRelease();
		}
		clear();
	}


	public void updateWindows()
	{
		int page, count;
		WindowBase pWindow;

		count = getCount();
		for (page = 0; page < count; ++page)
		{
			pWindow = (WindowBase) getObject(page);

			// Null slots are skipped, and each visible window is scheduled with its windowId.
			if (null != pWindow)
			{
				if (pWindow.isVisible())
				{
					EventLoop.schedule(pWindow, 0, pWindow.windowId);
				}
			}
		}
	}
	
	public void writeState(BinaryBuffer stream)
	{
		int page, count, capacity;

		count = getCount();
		Log.logInfo("CWindowBinder CollectData : " + count);

		// The capacity is saved so that readState can rebuild the list at the same size before
		// inserting entries.
		stream.writeInt(count);
		capacity = this.capacity;
		stream.writeInt(capacity);

		for (page = 0; page < count; ++page)
		{
			Log.logInfo("Menu Save : " + CStrings.fromCString(getKey(page)));
			stream.writeString(getKey(page));
			WindowBase.writeWindow(stream, (WindowBase) getObject(page));
		}

		if (null != currentWindowName)
		{
			stream.writeBoolean(true);
			stream.writeString(currentWindowName);
		}
		else
		{
			stream.writeBoolean(false);
		}
	}


	public void readState(BinaryBuffer stream)
	{
		byte[] cstr;
		int page, count, capacity;

		// Windows already loaded are released first, then the list is re-initialised with the
		// saved capacity.
		closeAllWindows();

		count = stream.readInt();
		capacity = stream.readInt();
		Log.logInfo("CWindowBinder DistributeData : " + count);

		init(capacity, true);

		for (page = 0; page < count; ++page)
		{
			cstr = stream.readString();
			Log.logInfo("Menu Load : " + CStrings.fromCString(cstr));
			// insertSorted places each window by its key, so the saved order does not matter.
			insertSorted(WindowBase.readWindow(stream), cstr);
		}

		currentWindowName = null;
		// The flag written by writeState tells whether a current-window name follows.
		if (stream.readBoolean())
		{
			currentWindowName = stream.readString();
		}
	}


	public WindowBase findWindow(byte[] pcstrName)
	{
		return (WindowBase)getObjectByKey(pcstrName);
	}


	public void setCurrentWindow( byte[] cstrName )
	{
		WindowBase pWindow;

		pWindow = (WindowBase)getObjectByKey( cstrName );
		if( null == pWindow )
		{
			Log.logError( "ウィンドウ " + CStrings.fromCString( cstrName ) + " はロードされていません" );
			return;
		}

		currentWindowName = CStrings.cstrDuplicate( cstrName );
	}

	public WindowBase getCurrentWindow()
	{
		WindowBase pWindow;

		// Both an unset name and a name whose window is no longer loaded give null; the second
		// case is logged as an error.
		if( null == currentWindowName )
		{
			Log.logInfo( "カレントウィンドウは未設定です。" );
			return null;
		}
		else
		{
			pWindow = (WindowBase)getObjectByKey( currentWindowName );
			if( null == pWindow )
			{
				Log.logError( "ウィンドウ " + CStrings.fromCString( currentWindowName ) + " はロードされていません" );
				return null;
			}
		}
		return pWindow;
	}

}
